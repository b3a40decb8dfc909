package weaver.monitor.rule.common.entity.serviceOp;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of table server_start_time_log, as the mapper ServerStartTimeLogMapper reads and writes it through the inherited BaseMapper methods.
 */
@Data
@NoArgsConstructor
@TableName("server_start_time_log")
public class ServerStartTimeLog {

    @TableId
    private String id;
}
