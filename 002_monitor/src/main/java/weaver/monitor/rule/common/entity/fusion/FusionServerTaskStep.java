package weaver.monitor.rule.common.entity.fusion;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of table fusion_server_task_step, as the mapper FusionServerTaskStepMapper reads and writes it through the inherited BaseMapper methods.
 */
@Data
@NoArgsConstructor
@TableName("fusion_server_task_step")
public class FusionServerTaskStep {

    @TableId
    private String id;
}
