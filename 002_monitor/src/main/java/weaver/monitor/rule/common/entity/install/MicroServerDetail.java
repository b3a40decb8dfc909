package weaver.monitor.rule.common.entity.install;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of table micro_server_detail, as the mapper MicroServerDetailMapper reads and writes it through the inherited BaseMapper methods.
 */
@Data
@NoArgsConstructor
@TableName("micro_server_detail")
public class MicroServerDetail {

    @TableId
    private String id;
}
