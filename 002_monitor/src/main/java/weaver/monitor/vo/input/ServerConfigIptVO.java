/*
 * Input object carrying one parameter value for every parameter id listed, plus a monitor switch,
 * using Lombok accessors and builder.
 */
package weaver.monitor.vo.input;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Unset fields stay null, including monitor.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ServerConfigIptVO implements Serializable {
    /**
     * 参数value
     */
    private String value;
    /**
     * 待修改的参数id
     */
    private List<String> ids;
    /**
     * 是否开启监控
     */
    private Boolean monitor;


}
