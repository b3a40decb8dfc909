/*
 * Lombok-generated bean for one monitored machine: identity, address, status codes with messages,
 * display flags and a percent value, plus inherited PermissionVO state; it is serializable.
 */
package weaver.monitor.bean;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok's builder, equals and hashCode use only the fields declared here, not those inherited
 * from PermissionVO.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class MonitorInfo extends PermissionVO implements Serializable {
    private String machineName;
    private String machineId;
    private String ip;
    private String port;
    private String serverId;
    private Integer monitorStatus;
    private String message;
    private Integer nettyStatus;
    private String errorMessage;
    private String monitorDir;
    private Boolean highlight;
    private Boolean display;
    private Integer type;
    private String version;
    private BigDecimal percent;
}
