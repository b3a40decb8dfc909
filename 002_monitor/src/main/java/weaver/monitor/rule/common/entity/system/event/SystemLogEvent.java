package weaver.monitor.rule.common.entity.system.event;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

/**
 * 系统日志告警事件
 */
@TableName(value = "system_log_event")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SystemLogEvent {

    /**
     * 事件id
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    /**
     * 基础项id
     */
    private String optionId;

    /**
     * 机器id
     */
    private String machineId;

    /**
     * 日志详细
     */
    private String logDetail;

    /**
     * 更新时间
     */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private Date updateTime;

    /**
     * 插入时间
     */
    @TableField(fill = FieldFill.INSERT)
    private Date createTime;
}
