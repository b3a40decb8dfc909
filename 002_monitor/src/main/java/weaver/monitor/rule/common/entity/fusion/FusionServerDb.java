/*
 * Named FusionServerDb but bound to table fusion_before_server_db_temp, so code that reads that
 * table uses this class.
 */
package weaver.monitor.rule.common.entity.fusion;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of table fusion_before_server_db_temp, through FusionBeforeServerDbTempMapper.
 */
@Data
@NoArgsConstructor
@TableName("fusion_before_server_db_temp")
public class FusionServerDb {

    @TableId
    private String id;
}
