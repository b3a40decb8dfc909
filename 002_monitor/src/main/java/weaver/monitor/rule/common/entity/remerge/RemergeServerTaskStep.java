package weaver.monitor.rule.common.entity.remerge;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of table remerge_server_task_step, as the mapper RemergeServerTaskStepMapper reads and writes it through the inherited BaseMapper methods.
 */
@Data
@NoArgsConstructor
@TableName("remerge_server_task_step")
public class RemergeServerTaskStep {

    @TableId
    private String id;
}
