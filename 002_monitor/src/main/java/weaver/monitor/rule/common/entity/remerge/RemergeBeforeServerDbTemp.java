package weaver.monitor.rule.common.entity.remerge;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of table remerge_before_server_db_temp, as the mapper RemergeBeforeServerDbTempMapper reads and writes it through the inherited BaseMapper methods.
 */
@Data
@NoArgsConstructor
@TableName("remerge_before_server_db_temp")
public class RemergeBeforeServerDbTemp {

    @TableId
    private String id;
}
