/*
 * Input value object holding IP and server-id lists plus search filters, with Lombok accessors and
 * builder.
 */
package weaver.monitor.vo.input;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class GetMonitorIpIptVO implements Serializable {

    private List<String> ips;

    private String search;

    private List<String> serverIds;

    private String serverName;

    /**
     * Builder.Default makes builder-made objects start false instead of null.
     */
    @Builder.Default
    private Boolean robotStatus = false;
}
