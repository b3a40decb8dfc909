package weaver.monitor.vo.output;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * nginx接口出参
 **/
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class NginxOutVO implements Serializable {

    /**
     * 服务ip：端口
     */
    private String ipPort;

    /**
     * 状态：up/down/checking/unhealthy
     */
    private String status;

    /**
     * 请求时间
     */
    private String reqTime;

    /**
     * 是否集群
     */
    private Boolean isColony;
}
