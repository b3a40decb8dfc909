package weaver.monitor.rule.common.entity.collect;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of table port_info, as the mapper PortInfoMapper reads and writes it through the inherited BaseMapper methods.
 */
@Data
@NoArgsConstructor
@TableName("port_info")
public class PortInfo {

    @TableId
    private String id;
}
