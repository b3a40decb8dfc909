package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.util.Date;

/**
 * A sample of a service's CPU use, in percent (table server_cpu_data).
 */
@Data
@TableName("server_cpu_data")
public class ServerCpuData {
    @TableId(type = IdType.AUTO)
    private Long id;
    private String serverId;
    private Double cpu;
    private Date createTime;
}
