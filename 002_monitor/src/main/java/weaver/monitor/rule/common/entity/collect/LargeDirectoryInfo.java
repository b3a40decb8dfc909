package weaver.monitor.rule.common.entity.collect;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of table large_directory_info, as the mapper LargeDirectoryInfoMapper reads and writes it through the inherited BaseMapper methods.
 */
@Data
@NoArgsConstructor
@TableName("large_directory_info")
public class LargeDirectoryInfo {

    @TableId
    private String id;
}
