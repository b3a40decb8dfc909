package weaver.monitor.rule.common.entity.collect;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of table process_mem_info, as the mapper ProcessMemInfoMapper reads and writes it through the inherited BaseMapper methods.
 */
@Data
@NoArgsConstructor
@TableName("process_mem_info")
public class ProcessMemInfo {

    @TableId
    private String id;
}
