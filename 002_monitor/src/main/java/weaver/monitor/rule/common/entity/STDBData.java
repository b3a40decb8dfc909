/*
 * Holds one row of the st_data table through MyBatis-Plus, describing database connection and
 * session activity: connection counts, network traffic, blocking, the running query with its start
 * time, user, state and client, plus row create and update times. Lombok generates accessors, a
 * builder and both constructors.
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

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("st_data")
public class STDBData implements Serializable {

    @TableField("id")
    private String id;

    @TableField("name")
    private String name;

    @TableField("db_name")
    private String dbName;

    @TableField("current_connects")
    private String currentConnects;

    @TableField("connect_acitve")
    private String connectAcitve;

    @TableField("connect_idle")
    private String connectIdle;

    @TableField("net_receive_mb")
    private String netReceiveMb;

    @TableField("net_send_mb")
    private String netSendMb;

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

    @TableField("query_sql2")
    private String querySql2;

    @TableField("cnt")
    private String cnt;

    @TableField("create_time")
    private Date createTime;

    @TableField("update_time")
    private Date updateTime;

}
