/*
 * Holds one database monitoring snapshot as a row of the dm_data table, which MyBatis-Plus maps
 * column by column through each field's @TableField name. Lombok supplies the accessors, both
 * constructors, a builder, equals, hashCode and toString, so the class holds only field
 * declarations. Every metric, including connection counts, network traffic, statement counts,
 * blocked SQL count, SQL time and query start, is stored as a String, so callers that compare or
 * add these values must parse them first. Only createTime and updateTime are typed as Date. The
 * class implements Serializable.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.io.Serializable;
import java.util.Date;

@TableName(value = "dm_data")
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@EqualsAndHashCode
@ToString
public class DMDBData implements Serializable {
    
    /**
    * <p>主键</p>
    * <p>数据库表字段:[id]</p>
    */
    @TableField(value = "id")
    private String id;
    
    /**
    * <p>节点名称</p>
    * <p>数据库表字段:[name]</p>
    */
    @TableField(value = "name")
    private String name;
    
    /**
    * <p>数据库名称</p>
    * <p>数据库表字段:[db_name]</p>
    */
    @TableField(value = "db_name")
    private String dbName;
    
    /**
    * <p>当前连接数</p>
    * <p>数据库表字段:[current_connects]</p>
    */
    @TableField(value = "current_connects")
    private String currentConnects;
    
    /**
    * <p>活跃连接数</p>
    * <p>数据库表字段:[connect_acitve]</p>
    */
    @TableField(value = "connect_acitve")
    private String connectAcitve;
    
    /**
    * <p>空闲连接数</p>
    * <p>数据库表字段:[connect_idle]</p>
    */
    @TableField(value = "connect_idle")
    private String connectIdle;
    
    /**
    * <p>网络接收MB</p>
    * <p>数据库表字段:[net_receive_mb]</p>
    */
    @TableField(value = "net_receive_mb")
    private String netReceiveMb;
    
    /**
    * <p>网络发送MB</p>
    * <p>数据库表字段:[net_send_mb]</p>
    */
    @TableField(value = "net_send_mb")
    private String netSendMb;
    
    /**
    * <p>select数量</p>
    * <p>数据库表字段:[select_cnt]</p>
    */
    @TableField(value = "select_cnt")
    private String selectCnt;
    
    /**
    * <p>insert数量</p>
    * <p>数据库表字段:[insert_cnt]</p>
    */
    @TableField(value = "insert_cnt")
    private String insertCnt;
    
    /**
    * <p>delete数量</p>
    * <p>数据库表字段:[delete_cnt]</p>
    */
    @TableField(value = "delete_cnt")
    private String deleteCnt;
    
    /**
    * <p>update数量</p>
    * <p>数据库表字段:[update_cnt]</p>
    */
    @TableField(value = "update_cnt")
    private String updateCnt;
    
    /**
    * <p>被堵塞sql的条数</p>
    * <p>数据库表字段:[blocked_cnt]</p>
    */
    @TableField(value = "blocked_cnt")
    private String blockedCnt;
    
    /**
    * <p>执行Sql时间</p>
    * <p>数据库表字段:[sql_time]</p>
    */
    @TableField(value = "sql_time")
    private String sqlTime;
    
    /**
    * <p>sql开始执行时间</p>
    * <p>数据库表字段:[query_start]</p>
    */
    @TableField(value = "query_start")
    private String queryStart;
    
    /**
    * <p>sql信息的执行用户名</p>
    * <p>数据库表字段:[username]</p>
    */
    @TableField(value = "username")
    private String username;
    
    /**
    * <p>状态</p>
    * <p>数据库表字段:[state]</p>
    */
    @TableField(value = "state")
    private String state;
    
    /**
    * <p>客户端类型</p>
    * <p>数据库表字段:[client_type]</p>
    */
    @TableField(value = "client_type")
    private String clientType;
    
    /**
    * <p>客户端地址</p>
    * <p>数据库表字段:[client_addr]</p>
    */
    @TableField(value = "client_addr")
    private String clientAddr;
    
    /**
    * <p>最后运行的SQL</p>
    * <p>数据库表字段:[query_sql]</p>
    */
    @TableField(value = "query_sql")
    private String querySql;
    
    /**
    * <p>数据库表字段:[query_sql2]</p>
    */
    @TableField(value = "query_sql2")
    private String querySql2;
    
    /**
    * <p>数据库表字段:[cnt]</p>
    */
    @TableField(value = "cnt")
    private String cnt;
    
    /**
    * <p>创建时间</p>
    * <p>数据库表字段:[create_time]</p>
    */
    @TableField(value = "create_time")
    private Date createTime;
    
    /**
    * <p>更新时间</p>
    * <p>数据库表字段:[update_time]</p>
    */
    @TableField(value = "update_time")
    private Date updateTime;

}
