/*
 * Maps a warning_message_ban row, pairing the key of a suppressed warning with the time its
 * suppression ends.
 */
package weaver.monitor.rule.common.entity.warn;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/**
 * 屏蔽的告警：filterKey（告警类型 + 实例id或ip + "_" + 渠道id）在 endTime 之前（为空则一直）不发送
 */
@Data
@TableName("warning_message_ban")
public class WarningMessageBan {
    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    private String id;
    /**
     * Must be built in the same order as the sender's key for a ban to match.
     */
    private String filterKey;
    private Date endTime;
}
