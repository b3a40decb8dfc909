/*
 * Request object grouping ip strings, network strings and MonitorIpReq items with an open flag and
 * remote address, using Lombok accessors and builder.
 */
package weaver.monitor.vo.input;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import weaver.monitor.rule.common.entity.MonitorIpReq;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class NetWorkReq implements Serializable {
    private List<String> ipList;

    private List<String> network;

    private List<MonitorIpReq> monitorIpReqs;

    /**
     * Boxed, so unset is null.
     */
    private Boolean open;

    private String remoteAddr;


}
