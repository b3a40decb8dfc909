/*
 * Input object holding a node's name, ip, port, server id, monitor and netty status codes, a
 * message and a path, with Lombok-generated accessors, builder and both constructors.
 */
package weaver.monitor.vo.input;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class MonitorInfoIptVO implements Serializable {
    /**
     * 节点名称
     */
    private String machineName;

    /**
     * 节点ip地址
     */
    @NotNull(message = "ip不能为空")
    private String ip;

    /**
     * 节点端口
     */
    private String port;

    /**
     * 服务器id
     */
    private String serverId;
    /**
     * 监控状态
     */
    private Integer monitorStatus;
    /**
     * 监控信息
     */
    private String message;

    /**
     * netty监控状态
     */
    private Integer nettyStatus;

    private String path;


}
