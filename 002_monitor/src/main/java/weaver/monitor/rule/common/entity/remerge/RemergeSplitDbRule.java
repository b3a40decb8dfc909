package weaver.monitor.rule.common.entity.remerge;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of table remerge_split_db_rule, as the mapper RemergeSplitDbRuleMapper reads and writes it through the inherited BaseMapper methods.
 */
@Data
@NoArgsConstructor
@TableName("remerge_split_db_rule")
public class RemergeSplitDbRule {

    @TableId
    private String id;
}
