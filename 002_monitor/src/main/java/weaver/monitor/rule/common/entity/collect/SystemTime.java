package weaver.monitor.rule.common.entity.collect;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of table system_time, as the mapper SystemTimeMapper reads and writes it through the inherited BaseMapper methods.
 */
@Data
@NoArgsConstructor
@TableName("system_time")
public class SystemTime {

    @TableId
    private String id;
}
