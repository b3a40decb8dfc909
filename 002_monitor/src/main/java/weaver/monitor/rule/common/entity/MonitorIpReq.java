package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of table monitor_ip_req, as the mapper MonitorIpReqMapper reads and writes it through the inherited BaseMapper methods.
 */
@Data
@NoArgsConstructor
@TableName("monitor_ip_req")
public class MonitorIpReq {

    @TableId
    private String id;
}
