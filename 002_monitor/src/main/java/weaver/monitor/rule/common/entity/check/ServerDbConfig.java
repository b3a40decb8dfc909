package weaver.monitor.rule.common.entity.check;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of table server_db_config, as the mapper ServerDbConfigMapper reads and writes it through the inherited BaseMapper methods.
 */
@Data
@NoArgsConstructor
@TableName("server_db_config")
public class ServerDbConfig {

    @TableId
    private String id;
}
