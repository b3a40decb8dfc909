package weaver.monitor.rule.common.entity.serviceOp;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of table container_restart_info, as the mapper ContainerRestartInfoMapper reads and writes it through the inherited BaseMapper methods.
 */
@Data
@NoArgsConstructor
@TableName("container_restart_info")
public class ContainerRestartInfo {

    @TableId
    private String id;
}
