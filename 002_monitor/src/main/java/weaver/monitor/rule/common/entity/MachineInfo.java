/*
 * Maps one row of the machine_info table for MyBatis-Plus; Lombok generates accessors,
 * equals/hashCode, toString, a builder and both constructors, so the same class serves mapper
 * reads and objects built in code.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.io.Serializable;

@Data
@Builder
@ToString
@AllArgsConstructor
@NoArgsConstructor
@TableName("machine_info")
public class MachineInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 机器id
     */
    private String id;

    /**
     * 机器名字
     */
    @TableField("machine_name")
    private String machineName;

    /**
     * 机器类型
     */
    @TableField("machine_type")
    private String machineType;

    /**
     * 机器监控目录
     */
    @TableField("monitor_dir")
    private String monitorDir;

    /**
     * ip地址
     */
    private String ip;

    /**
     * 排序
     */
    @TableField("sort_order")
    private Integer sortOrder;

    /**
     * 是否启用
     */
    @TableField("enable")
    private String enable;

    @TableField("jdk_home")
    private String jdkHome;

    @TableField("is_centos")
    private String isCentOs;

    /**
     * The field name deleted differs from the column isDeleted, so this annotation alone binds
     * them; being an Integer, it stays null when unset.
     */
    @TableField("isDeleted")
    private Integer deleted;
}
