package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of table mysql_frequency_data, as the mapper MysqlFrequencyDataMapper reads and writes it through the inherited BaseMapper methods.
 */
@Data
@NoArgsConstructor
@TableName("mysql_frequency_data")
public class MysqlFrequencyData {

    @TableId
    private String id;
}
