/*
 * Maps one CPU sample to a row of the cpu_info table through MyBatis-Plus: the sample time, total
 * usage, the pid, usage share and start path of the busiest process, and the server ip. Lombok
 * generates the accessors and both constructors.
 */
package weaver.monitor.rule.common.entity.collect;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

/**
 *  cpu实体类 [id, 测试时间, cpu使用率, p_name, p_cpu, pid, ip(服务器地址)]
 */
@TableName("cpu_info")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CpuInfo {

    private Long id;

    /**
     * 测试时间
     */
    private Date infoTime;

    /**
     * cpu使用率
     */
    @TableField(value = "total_cpu")
    private Double cpuUsage;


    /**
     * 最大cpu使用率的pid
     */
    @TableField(value = "pid")
    private Integer maximumPid;

    /**
     * 最大cpu使用率占比
     */
    @TableField(value = "p_cpu")
    private Double maximumProcessCpu;

    /**
     * 占用进程最大的进程的启动路径
     */
    @TableField(value = "p_name")
    private String maximumProcessPath;

    /**
     * 服务器地址
     */
    private String ip;
}
