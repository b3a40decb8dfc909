package weaver.monitor.rule.common.entity.collect;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

/**
 *  负载实体类： [id, 测试时间, 负载一分钟, 负载五分钟, 负载十五分钟, 运行中的进程数, 总进程数, 最后的进程
 *  pid(最后一次执行成功的进程的ID), ip（服务器地址）]
 */
@TableName("loadavg_info")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class LoadAvgInfo {

    /**
     * id
     */
    private String id;
    /**
     * 时间
     */
    private Date infoTime;

    /**
     * 一分钟负载
     */
    private Double loadavg1;

    /**
     * 五分钟负载
     */
    private Double loadavg5;

    /**
     * 十五分钟负载
     */
    private Double loadavg15;

    /**
     * 运行中的进程数
     */
    private Integer active;

    /**
     * 电脑中总进程数
     */
    private Integer total;

    /**
     * pid
     */
    @TableField(value = "lastpid")
    private Integer lastPid;

    /**
     * 服务器地址
     */
    private String ip;
}
