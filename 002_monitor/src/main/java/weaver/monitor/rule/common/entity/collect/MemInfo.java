package weaver.monitor.rule.common.entity.collect;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

/**
 * A sample of a machine's memory use, in percent (table mem_info; EmeInfo reads the same rows).
 */
@Data
@TableName("mem_info")
public class MemInfo {
    @TableId(type = IdType.AUTO)
    private Long id;
    private String ip;
    private String memusage;
    /** "yyyy-MM-dd HH:mm:ss" */
    private String infoTime;
}
