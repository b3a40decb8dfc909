/*
 * Stores database connection details per server in UP_DBINFORELATION and holds the DDL used to
 * create that table. Reads go through one RowMapper. Writes go through save2Em, which treats
 * server_id as the key: it counts matching rows, then either updates them or inserts a new row
 * with a generated id and timestamps.
 */
package weaver.monitor.upgrade.infrastructure.mapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.upgrade.domain.DbInfoRelation;
import weaver.monitor.util.SpringContextUtil;

@Component
public class DbInfoRelationMapper extends UpBaseMapper {

    private JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);

    private static Logger logger = LogManager.getLogger(DbInfoRelationMapper.class);

    public static String tableName = "UP_DBINFORELATION";

    /**
     * 返回全部实体类对象
     *
     * @return 全部实体类对象
     */
    public List<DbInfoRelation> queryAllInEm() {
        String sql = "select * from " + tableName;
        // Returns every row unfiltered. ip and the two timestamps stay unset because the row
        // mapper does not read them.
        List<DbInfoRelation> doList = jdbcTemplate.query(sql, dbInfoRelationBeanRemoteRowMapper);
        return doList;
    }

    /**
     * 根据serverId返回全部符合要求的实体类对象
     *
     * @return 符合要求的实体类对象
     */
    public List<DbInfoRelation> queryByServerIdInEm(String serverId) {
        // A null serverId is bound as SQL NULL, and server_id = NULL matches no row, so the result
        // is then empty.
        String sql = "select * from " + tableName+" where server_id=?";
        List<DbInfoRelation> doList = jdbcTemplate.query(sql,new Object[]{serverId}, dbInfoRelationBeanRemoteRowMapper);
        return doList;
    }

    /***
     * 按server_id存在则更新，否则插入
     *
     * @param d
     * @throws Exception
     */
    public synchronized boolean save2Em(DbInfoRelation d) throws Exception {
        // The synchronized modifier keeps the count-then-write steps of concurrent calls on this
        // instance from interleaving. It does not coordinate other instances or other processes
        // writing the same table.
        try {
            boolean success;
            // One timestamp is taken per call, so on insert create_time and update_time are
            // identical.
            String currentTimeString = TimeUtil.getCurrentTimeString();
            // If several rows already share the server_id, the update rewrites all of them.
            // success is false only when the write reports zero affected rows.
            if (jdbcTemplate.queryForObject("select count(1) from " + tableName + " where  server_id=?", new Object[]{d.getServerId()}, Integer.class) > 0) {
                success = jdbcTemplate
                        .update("update " + tableName + " set server_name=?,db_ip=?,db_name=?,db_url=?,data_id=?,ip=?,update_time=? where server_id=?",
                                new Object[]{d.getServerName(), d.getDbIp(), d.getDbName(), d.getDbUrl(), d.getDataId(), d.getIp(), currentTimeString, d.getServerId()}) > 0;
            } else {
                String sql = "insert into "+ tableName + "(id,server_name,db_ip,server_id,db_name,db_url,data_id,ip,create_time,update_time) values (?,?,?,?,?,?,?,?,?,?) ";
                success = jdbcTemplate
                        .update(sql, new Object[]{generateId(), d.getServerName(),  d.getDbIp(), d.getServerId(), d.getDbName(), d.getDbUrl(), d.getDataId(),d.getIp(),currentTimeString,currentTimeString}) > 0;
            }
            return success;
        } catch (Exception e) {
            // Every failure, including one from the count query, is rethrown as a checked
            // Exception whose message embeds the original's text. The original is not attached as
            // the cause.
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * Logs and returns null on a column error, which leaves a null element in the result list. ip,
     * create_time and update_time are never mapped.
     */
    private RowMapper<DbInfoRelation> dbInfoRelationBeanRemoteRowMapper = (rs, i) -> {
        try {
            DbInfoRelation d = new DbInfoRelation();
            d.setId(rs.getString("id"));
            d.setServerId(rs.getString("server_id"));
            d.setServerName(rs.getString("server_name"));
            d.setDbIp(rs.getString("db_ip"));
            d.setDbName(rs.getString("db_name"));
            d.setDataId(rs.getString("data_id"));
            d.setDbUrl(rs.getString("db_url"));
            return d;
        } catch (Exception e) {
            logger.error("DbInfoRelation row mapper error" , e);
        }
        return null;
    };

    //建表sql语句
    public static Map<String, List<String>> sqlmap = new HashMap<>();
    static {
        // Only MySQL, and H2 which copies it, get statements here: the create table followed by
        // ALTER TABLE statements that add ip, create_time and update_time to a table created
        // without them.
        sqlmap.put("mysql",Arrays.asList("CREATE TABLE " + tableName +
                        "(id  decimal(20,0) primary key  comment 'ID', " +
                        "server_name  VARCHAR(128) comment '服务名', " +
                        "db_name VARCHAR(100) not null  comment 'dbname', " +
                        "db_ip VARCHAR(64) comment 'ip', " +
                        "data_id VARCHAR(150), " +
                        "server_id VARCHAR(64)  comment '服务id', " +
                        "ip VARCHAR(64)  , " +
                        "db_url VARCHAR(850) comment '数据库连接url' ," +
                        "create_time datetime comment '创建时间' ," +
                        "update_time datetime comment '更新时间' )"
                ," alter table " + tableName + " add ip  VARCHAR(64) "
                ," alter table " + tableName + " add create_time datetime "
                ," alter table " + tableName + " add update_time datetime "
        ));
        sqlmap.put("h2", new ArrayList<>(sqlmap.get("mysql")));
        // The other database types map to empty lists, so no DDL is defined for them here.
        sqlmap.put("sqlserver", new ArrayList<>());
        sqlmap.put("oracle", new ArrayList<>());
        sqlmap.put("dm", new ArrayList<>());
        sqlmap.put("st", new ArrayList<>());
        sqlmap.put("pg", new ArrayList<>());

    }


}
