package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of table mysql_run_time_data, as the mapper MysqlRunTimeDataMapper reads and writes it through the inherited BaseMapper methods.
 */
@Data
@NoArgsConstructor
@TableName("mysql_run_time_data")
public class MysqlRunTimeData {

    @TableId
    private String id;
}
