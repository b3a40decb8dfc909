package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.util.Date;

/**
 * The process using the most CPU on a machine at a time (table machine_cpu_top_data).
 */
@Data
@TableName("machine_cpu_top_data")
public class MachineCpuTopData {
    @TableId(type = IdType.AUTO)
    private Long id;
    private String ip;
    private Integer pid;
    private String processName;
    private Double cpu;
    private Date createTime;
}
