/*
 * Keeps a per-script record in UP_SqlFileMatch of the SQL file id, task, file name, database name
 * and a signed flag, and lets callers mark and query those records. The static sqlmap holds CREATE
 * TABLE statements for each database type. Rows are looked up and written by sqlfile_id rather
 * than by the numeric id. insertOrUpdateInEm upserts by sqlfile_id, signedRecord sets the flag to
 * 1, and refreshId fills ids missing from earlier rows before trying to add a primary key on id.
 */
package weaver.monitor.upgrade.infrastructure.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.upgrade.domain.SqlFileMatch;
import weaver.monitor.util.SpringContextUtil;

/**
 * sql脚本匹配与标记记录  UP_SqlFileMatch
 */

public class SqlFileMatchMapper extends UpBaseMapper {

    private static Logger logger = LogManager.getLogger(SqlFileMatchMapper.class);
    /**
     * Fetched by type from SpringContextUtil at construction time; this class carries no component
     * annotation of its own.
     */
    private JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);
    
    public  static String tableName ="UP_SqlFileMatch";
    /**
     * Per-database DDL. Only the mysql list, and the h2 copy of it, also holds an ALTER that adds
     * id as the first column.
     */
    public  static Map<String, List<String>> sqlmap = new HashMap<>();

    static {
        sqlmap.put("mysql", Arrays.asList(
                "CREATE TABLE "+ tableName+"(" +
                        "id  decimal(20,0) primary key  comment 'ID', "+
                        "sqlfile_id varchar(64)," +
                        "task_id varchar(64)," +
                        "sqlfilename varchar(300) comment '脚本文件名', " +
                        "db_name VARCHAR(200)  comment '库名', " +
                        "signed int comment '是否被标记' " +
                        ")",
                " alter table "+ tableName+" add id  decimal(20,0) first"));
        sqlmap.put("h2", new ArrayList<>(sqlmap.get("mysql")));
        sqlmap.put("sqlserver", Arrays.asList(
                "CREATE TABLE "+ tableName+"(" +
                        "id  bigint primary key , "+
                        "sqlfile_id varchar(64)," +
                        "task_id varchar(64)," +
                        "sqlfilename varchar(300) comment '脚本文件名', " +
                        "db_name VARCHAR(200)  comment '库名', " +
                        "signed int comment '是否被标记' " +
                        ")"));
        sqlmap.put("oracle", Arrays.asList(
                "CREATE TABLE "+ tableName+"(" +
                        "id number primary key , "+
                        "sqlfile_id varchar2(64)," +
                        "task_id varchar2(64)," +
                        "sqlfilename varchar2(300) comment '脚本文件名', " +
                        "db_name VARCHAR2(200)  comment '库名', " +
                        "signed int comment '是否被标记' " +
                        ")"));
        sqlmap.put("dm", Arrays.asList(
                "CREATE TABLE "+ tableName+"(" +
                        "id number primary key , "+
                        "sqlfile_id varchar(64)," +
                        "task_id varchar(64)," +
                        "sqlfilename varchar(300) comment '脚本文件名', " +
                        "db_name VARCHAR(200)  comment '库名', " +
                        "signed int comment '是否被标记' " +
                        ")"));
        // st reuses a mutable copy of the dm statement.
        sqlmap.put("st", new ArrayList<>(sqlmap.get("dm")));
        sqlmap.put("pg", Arrays.asList(
                "CREATE TABLE "+ tableName+"(" +
                        "id  bigint primary key , "+
                        "sqlfile_id varchar(64)," +
                        "task_id varchar(64)," +
                        "sqlfilename varchar(300) comment '脚本文件名', " +
                        "db_name VARCHAR(200)  comment '库名', " +
                        "signed int comment '是否被标记' " +
                        ")"));
    }


    /**
     * Marks every row sharing this sqlfile_id as signed and returns true if any row changed; an
     * unknown id returns false rather than throwing.
     */
    public boolean signedRecord(String sqlfile_id) throws Exception{
        try {
            boolean success = jdbcTemplate.update("update "+ tableName+" set signed=? where sqlfile_id=?",
                    new Object[]{1, sqlfile_id}) > 0;
            return success;
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }


    public SqlFileMatch queryBySqlFileIdInEm(String sqlfileId) throws Exception{
        String sql = "select * from "+ tableName+" where sqlfile_id=?";
        try {
            List<SqlFileMatch> list = jdbcTemplate.query(sql, new Object[] { sqlfileId }, sqlFileMatchRowMapper);
            // Returns null when nothing matches; when several rows share the sqlfile_id, only the
            // first one returned is used.
            if(list.size()<=0){
                return null;
            }
            return list.get(0);
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * Returns only the file names of this task's rows whose signed value is exactly 1, mapped from
     * the single selected column.
     */
    public List<String> querySignedByTaskIdInEm(String taskId) throws Exception{
        String sql = "select sqlfilename from "+ tableName+" where task_id=? and signed=1 ";
        try {
            List<String> rs = jdbcTemplate.query(sql, new Object[] { taskId }, new RowMapper<String>() {
                @Override
                public String mapRow(ResultSet resultSet, int i) throws SQLException {
                    return resultSet.getString(1);
                }
            });
            return rs;
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * The id column is not mapped, so returned objects never carry the numeric id.
     */
    private RowMapper<SqlFileMatch> sqlFileMatchRowMapper = (rs, i) -> {
        try {
            String sqlfileId = rs.getString("sqlfile_id");
            String taskId = rs.getString("task_id");
            String sqlfilename = rs.getString("sqlfilename");
            String dbName = rs.getString("db_name");
            // getInt gives 0 for a NULL signed column, so unset rows read as unsigned.
            int signed = rs.getInt("signed");

            SqlFileMatch d = SqlFileMatch.Builder()
                    .sqlfileId(sqlfileId)
                    .taskId(taskId)
                    .sqlfilename(sqlfilename)
                    .dbname(dbName)
                    .signed(signed)
                    .build();
            return d;
        } catch (Exception e) {
            // Failures are logged at warn level and the row becomes null in the result list.
            logger.warn("sqlFileMatchRowMapper row mapper error, {}", e.getMessage());
            return null;
        }
    };


    /**
     * The method is synchronized on this instance, so the count-then-write pair cannot interleave
     * with another call on the same object. Calls on other instances or from other processes are
     * not serialized by it.
     */
    public synchronized boolean insertOrUpdateInEm(SqlFileMatch d) throws Exception {
        try {

            boolean success = false;
            if (jdbcTemplate.queryForObject("select count(1) from "+ tableName+" where sqlfile_id=?",
                    new Object[]{d.getSqlfileId()}, Integer.class) > 0) {
                success = jdbcTemplate.update("update "+ tableName+" set task_id=?,sqlfilename=?,db_name=?,signed=? where sqlfile_id=?", 
                        new Object[]{ d.getTaskId(), d.getSqlfileName(), d.getDbname(), d.getSigned(), d.getSqlfileId() }) > 0;
            } else {
                // The insert generates the id here; d carries no id of its own into this
                // statement.
                success = jdbcTemplate.update("insert into "+ tableName+"(id,sqlfile_id,task_id,sqlfilename,db_name,signed) values(?,?,?,?,?,?)",
                        new Object[]{generateId(), d.getSqlfileId(), d.getTaskId(), d.getSqlfileName(), d.getDbname(), d.getSigned()}) > 0;
            }
            return success;
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * Assigns an id to every row whose id is NULL, in sqlfile_id order, then tries to make id the
     * primary key.
     */
    public void refreshId() {
        String sql = "select * from "+ tableName+"  where id is null order by sqlfile_id asc";
        List<SqlFileMatch> result = jdbcTemplate.query(sql, new Object[]{}, sqlFileMatchRowMapper);
        // Each update is in its own try, so one failing row, or a null entry from the mapper, is
        // only logged and the loop carries on with the rest.
        for (SqlFileMatch d : result) {
            try {
                jdbcTemplate.update("update "+ tableName+" set id=? where sqlfile_id=?",
                        new Object[]{generateId(), d.getSqlfileId()});
            } catch (Exception e) {
                logger.warn("refreshId error, {}", e.getMessage());
            }
        }
        // If the key cannot be added, for example because one already exists, the error is
        // swallowed. A new exception is printed instead, and its stack trace does not include the
        // original error.
        try {
            jdbcTemplate.update("alter table  "+ tableName+" add primary key(id)");
        } catch (Exception e) {
            Exception e1 = new Exception("已添加过主键");
            e1.printStackTrace();
        }
    }

}
