/*
 * Maps one row of the thread_pool_info table to a MyBatis-Plus entity. The row holds a server's
 * thread pool sizes, its active and queued thread counts and a queue warning size, and Lombok
 * generates the accessors, constructors and builder. The static factory fills only the pool
 * figures from a string-keyed map, so id, serverId and both timestamps are left for the caller to
 * set.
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
import java.util.Map;

@Data
@TableName("thread_pool_info")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ThreadPoolInfo implements Serializable {

    /**
     * With IdType.AUTO the database assigns the key on insert, so id stays null on a freshly built
     * object until it is saved.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;
    @TableField("server_id")
    private String serverId;
    // 核心线程池数目值
    @TableField("core_pool_size")
    private Integer corePoolSize;
    // 最大线程数目
    @TableField("maximun_pool_size")
    private Integer maximunPoolSize;
    // 线程池名字
    @TableField("pooname")
    private String pooname;
    // 当前活跃的线程数目
    @TableField("active_thread_num")
    private Integer activeThreadNum;
    // 当前等待的线程数
    @TableField("queue_thread_num")
    private Integer queueThreadNum;
    // 阻塞队列告警大小
    @TableField("block_queue_warning_size")
    private Integer blockQueueWarningSize;

    // 创建时间
    @TableField("create_time")
    private Date createTime;
    // 更新时间
    @TableField("update_time")
    private Date updateTime;

    /**
     * Each entry is turned into text with + "" and then parsed, so Integer 8, Long 8L or String
     * "8" all give 8. A missing key becomes "null" and throws NumberFormatException, as does
     * "8.0", while a missing pooname is stored as the text "null".
     */
    public static ThreadPoolInfo mapToDruidPoolInfo(Map<String, Object> map) {
        ThreadPoolInfo threadPoolInfo = new ThreadPoolInfo();
        // corePoolSize
        threadPoolInfo.setCorePoolSize(Integer.parseInt(map.get("corePoolSize") + ""));
        // maximunPoolSize
        threadPoolInfo.setMaximunPoolSize(Integer.parseInt(map.get("maximunPoolSize") + ""));
        // pooname
        threadPoolInfo.setPooname(map.get("pooname") + "");
        // activeThreadNum
        threadPoolInfo.setActiveThreadNum(Integer.parseInt(map.get("activeThreadNum") + ""));

        // queueThreadNum
        threadPoolInfo.setQueueThreadNum(Integer.parseInt(map.get("queueThreadNum") + ""));
        // blockQueueWarningSize
        threadPoolInfo.setBlockQueueWarningSize(Integer.parseInt(map.get("blockQueueWarningSize") + ""));

        return threadPoolInfo;
    }

}
