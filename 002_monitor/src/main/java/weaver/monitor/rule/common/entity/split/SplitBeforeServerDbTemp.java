package weaver.monitor.rule.common.entity.split;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of table split_before_server_db_temp, as the mapper SplitBeforeServerDbTempMapper reads and writes it through the inherited BaseMapper methods.
 */
@Data
@NoArgsConstructor
@TableName("split_before_server_db_temp")
public class SplitBeforeServerDbTemp {

    @TableId
    private String id;
}
