package weaver.monitor.vo.output;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 关闭服务出参
 **/
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class MonitorInfoOptVO implements Serializable {

    /**
     * 服务名
     */
    private String machineName;

    /**
     * 服务地址
     */
    private String ip;

    /**
     * 服务端口
     */
    private String port;

    /**
     * 服务标识
     */
    private String serverId;

    /**
     * 服务情况 1无过载 0有过载 -1异常
     */
    private Integer monitorStatus;

    /**
     * 监控情况
     */
    private String message;

    /**
     * 关闭结果 1成功 0失败
     */
    private Integer nettyStatus;


}
