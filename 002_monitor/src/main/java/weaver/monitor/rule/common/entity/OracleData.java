/*
 * Maps one row of the oracle_data table to an object through MyBatis-Plus, binding each field to
 * its column by @TableField, while Lombok supplies accessors, equals and hashCode, a builder and
 * both constructors. Every metric is held as a String, so any arithmetic or comparison needs
 * parsing by the caller.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Date;

@TableName("oracle_data")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OracleData implements Serializable {

    @TableField("id")
    private String id;

    @TableField("name")
    private String name;

    @TableField("oracle_name")
    private String oracleName;

    @TableField("quota")
    private String quota;

    @TableField("used")
    private String used;

    @TableField("used_percent")
    private String usedPercent;

    /**
     * The annotation value must match the database column name exactly as spelled, so the field
     * may be renamed but changing this string breaks the mapping.
     */
    @TableField("reclatmable")
    private String reclatmable;

    @TableField("conn_num")
    private String connNum;

    @TableField("sesscount")
    private String sesscount;

    @TableField("logons_cumulative")
    private String logonsCumulative;

    @TableField("db_block_gets")
    private String dbBlockGets;

    @TableField("physical_reads")
    private String physicalReads;

    @TableField("physical_writes")
    private String physicalWrites;

    @TableField("execute_count")
    private String executeCount;

    @TableField("user_commits")
    private String userCommits;

    @TableField("redo_size")
    private String redoSize;

    @TableField("parse_count_hard")
    private String parseCountHard;

    @TableField("create_time")
    private Date createTime;

    @TableField("update_time")
    private Date updateTime;

}
