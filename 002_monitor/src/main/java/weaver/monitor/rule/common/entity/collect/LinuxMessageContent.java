package weaver.monitor.rule.common.entity.collect;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of table linux_message_content, as the mapper LinuxMessageContentMapper reads and writes it through the inherited BaseMapper methods.
 */
@Data
@NoArgsConstructor
@TableName("linux_message_content")
public class LinuxMessageContent {

    @TableId
    private String id;
}
