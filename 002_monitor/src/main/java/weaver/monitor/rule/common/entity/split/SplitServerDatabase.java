/*
 * Holds one row of the split_server_database table as a MyBatis-Plus entity. A row names a split
 * table and its database, and carries the split field, join-table settings, optional custom SQL,
 * the owning task id and an enable flag.
 */
package weaver.monitor.rule.common.entity.split;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates accessors, equals, hashCode, toString and two constructors. The all-args one
 * takes the fields in declaration order. With the no-args one, tableType, splitType and enable
 * start at 0.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@TableName("split_server_database")
public class SplitServerDatabase {
    /**
     * 主键id
     */
    private String id;
    /**
     * 分库表名称
     */
    private String splitTable;
    /**
     * 表类型
     */
    private int tableType;
    /**
     * 数据库名称
     */
    private String dbName;
    /**
     * 分表类型
     */
    private int splitType;
    /**
     * 分表字段
     */
    private String splitField;
    /**
     * 分表联合表
     */
    private String splitJoinTable;
    /**
     * 通过关联表查询字段对应的与当前分表表的关联字段，供关联分表时进行过滤查询
     */
    private String splitJoinRelationField;
    /**
     * 分表字段系列值
     */
    private String splitFieldValue;
    /**
     * 分表字段联合表中的字段名
     */
    private String splitJoinField;
    /**
     * 自定义sql
     */
    private String customSql;
    /**
     * 所属任务id
     */
    private String taskId;
    /**
     * 是否启用
     */
    private int enable;
}
