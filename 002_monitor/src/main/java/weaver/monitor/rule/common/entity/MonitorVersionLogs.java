/*
 * MyBatis-Plus entity for the monitor_version_logs table, holding one version record per
 * application category with create and update times and a memo text. Lombok generates the
 * accessors, constructors and builder.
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
import java.util.Map;

/**
 * type: MonitorVersionLogs
 * description: 系统中应用的版本日志
 */
@Data
@TableName("monitor_version_logs")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class MonitorVersionLogs {

    /**
     * The database assigns this id by auto-increment, so it can stay null when a record is
     * inserted.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;

    /**
     * 应用分类
     */
    @TableField("monitor_type")
    private String monitorType;

    /**
     * 应用的版本
     */
    @TableField("version")
    private String version;

    @TableField("create_time")
    private Date createTime;

    @TableField("update_time")
    private Date updateTime;

    @TableField("memo")
    private String memo;

    /**
     * Marked exist = false, so it is never read from or written to the table and stays null unless
     * set outside the mapping.
     */
    @TableField(exist = false)
    private Map<String, Object> memoMap;

    @TableField(exist = false)
    private Integer versionType;

}
