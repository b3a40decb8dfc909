/*
 * Holds one row of the pg_data table through MyBatis-Plus, pairing each field with its column by
 * the name given in @TableField. It mixes database-wide figures (connections, commits, rollbacks,
 * row counts, temp files, deadlocks) with per-query fields such as user, client and SQL text;
 * counters are kept as strings, timestamps as Date.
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
import java.util.Date;

@Data
@TableName("pg_data")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class PGDBData implements Serializable {

    /**
     * The annotation value, not the field name, decides the column, so renaming a field keeps the
     * mapping, but any edited value must match the table column exactly.
     */
    @TableField("id")
    private String id;
    @TableField("db_name")
    private String dbName;
    @TableField("stats_begintime")
    private Date statsBeginTime;
    @TableField("now_datetime")
    private Date nowDatetime;
    @TableField("database_name")
    private String databaseName;
    @TableField("current_connects")
    private String currentConnects;
    @TableField("connect_acitve")
    private String connectAcitve;
    @TableField("connect_idle")
    private String connectIdle;
    @TableField("connect_idle_in_trans")
    private String connectIdleInTrans;
    @TableField("read_size_mb")
    private String readSizeMb;
    @TableField("com_commit")
    private String comCommit;
    @TableField("com_rollback")
    private String comRollback;
    @TableField("select_return")
    private String selectReturn;
    @TableField("select_fetch")
    private String selectFetch;
    @TableField("com_insert")
    private String comInsert;
    @TableField("com_update")
    private String comUpdate;
    @TableField("com_delete")
    private String comDelete;
    @TableField("temp_files")
    private String tempFiles;
    @TableField("temp_mb")
    private String tempMb;
    @TableField("deadlocks")
    private String deadlocks;
    @TableField("blocked_cnt")
    private String blockedCnt;
    @TableField("sql_time")
    private String sqlTime;
    @TableField("query_start")
    private String queryStart;
    @TableField("username")
    private String username;
    @TableField("state")
    private String state;
    @TableField("client_type")
    private String clientType;
    @TableField("client_addr")
    private String clientAddr;
    @TableField("query_sql")
    private String querySql;
    @TableField("query")
    private String query;
    @TableField("cnt")
    private String cnt;
    /**
     * No fill strategy is declared here, so these values come from whoever builds the object.
     */
    @TableField("create_time")
    private Date createTime;
    @TableField("update_time")
    private Date updateTime;

}
