package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of table temporary_up_log, as the mapper TemporaryUpLogMapper reads and writes it through the inherited BaseMapper methods.
 */
@Data
@NoArgsConstructor
@TableName("temporary_up_log")
public class TemporaryUpLog {

    @TableId
    private String id;
}
