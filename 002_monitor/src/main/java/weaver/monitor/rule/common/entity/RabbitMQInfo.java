/*
 * MyBatis-Plus entity for one row of the rabbitMq_message table, holding per-queue counts and
 * timestamps. Lombok generates the accessors, builder and both constructors.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Date;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
@TableName(value = "rabbitMq_message" )
public class RabbitMQInfo implements Serializable {

    /**
     * Primary key column "id"; IdType.AUTO leaves the value for the database to assign on insert.
     */
    @TableId(value = "id",type = IdType.AUTO)
    private String id;

    @TableField("queue_name")
    private String queueName;

    @TableField("ip")
    private String ip;

    @TableField("ready_count")
    private Integer readyCount;

    @TableField("unacked_count")
    private Integer unackedCount;

    @TableField("total")
    private Integer total;

    /**
     * A primitive boolean, so an unset flag is false rather than null, unlike the Integer
     * counters.
     */
    @TableField("durable")
    private boolean durable;

    @TableField("memory")
    private Integer memory;

    @TableField("consumer_count")
    private Integer consumerCount;

    @TableField("incoming")
    String incoming;

    @TableField("deliver_get")
    String deliverGet;

    @TableField("ack")
    String ack;

    @TableField(value = "create_time")
    private Date createTime;

    @TableField("update_time")
    private Date updateTime;


}
