/*
 * MyBatis-Plus entity for the mq_monitor table, where each row holds one MQ node's socket, memory
 * and disk figures, keyed by ip and stamped with a create time.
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

import java.util.Date;

/**
 * type: MqMonitor
 * description: MQ集群监控
 */
@Data
@TableName("mq_monitor")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class MqMonitor {

    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;

    @TableField(value = "ip")
    private String ip;

    /**
     * The counters use Long wrappers, so a figure that is absent stays null instead of reading as
     * zero.
     */
    @TableField(value = "sockets_used")
    private Long socketsUsed;

    @TableField(value = "sockets_total")
    private Long socketsTotal;

    @TableField(value = "mem_used")
    private Long memUsed;

    @TableField(value = "mem_limit")
    private Long memLimit;

    /**
     * Stored next to disk_free so that both the limit and the current free space for a node come
     * back in the same row.
     */
    @TableField(value = "disk_free_limit")
    private Long diskFreeLimit;

    @TableField(value = "disk_free")
    private Long diskFree;

    @TableField(value = "create_time")
    private Date createTime;

}
