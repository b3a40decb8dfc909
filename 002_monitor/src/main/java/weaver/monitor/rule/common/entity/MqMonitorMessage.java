/*
 * A Lombok bean mapped to mq_monitor_message with an Integer id that the database auto-increments.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of table mq_monitor_message; MqMonitorMessageMapper.selectMqMonitor filters on ip and create_time.
 */
@Data
@NoArgsConstructor
@TableName("mq_monitor_message")
public class MqMonitorMessage {

    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;

    private String ip;

    /**
     * Maps to column create_time through MyBatis-Plus camel-case to underscore naming.
     */
    private Date createTime;
}
