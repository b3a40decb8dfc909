package weaver.monitor.rule.common.entity.serviceOp;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of table server_start_failed_info, as the mapper ServerStartFailedInfoMapper reads and writes it through the inherited BaseMapper methods.
 */
@Data
@NoArgsConstructor
@TableName("server_start_failed_info")
public class ServerStartFailedInfo {

    @TableId
    private String id;
}
