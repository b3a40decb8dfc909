/*
 * A Lombok builder entity for table monitor_datasource, holding the check class name and the
 * connection it reads (url, username, password, databaseName).
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 告警数据源：一个告警检查（className，WarnData的实现）与它读取的数据库连接；
 * resultType: 1 布尔（true 告警），2 数值（与告警项的高/中/低阈值比较），3 文本（有内容即告警）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("monitor_datasource")
public class MonitorDataSource {
    /**
     * ASSIGN_UUID makes MyBatis-Plus generate a string UUID on insert when id is null, so builders
     * may leave it unset.
     */
    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    private String id;
    private String name;
    private String type;
    private String className;
    private String url;
    private String username;
    private String password;
    private String databaseName;
    private Integer resultType;
}
