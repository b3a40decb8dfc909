package weaver.monitor.rule.common.entity.monitor;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * @description：系统设置
 */
@Data
@TableName("monitor_system_settings")
@AllArgsConstructor
public class MonitorSystemSettings {

    /**
     * 设置项名称
     */
    private String setName;

    /**
     * 设置项值
     */
    private String setValue;
}
