package weaver.monitor.rule.common.entity.system.event;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of table system_log_event_option, as the mapper SystemLogEventOptionMapper reads and writes it through the inherited BaseMapper methods.
 */
@Data
@NoArgsConstructor
@TableName("system_log_event_option")
public class SystemLogEventOption {

    @TableId
    private String id;
}
