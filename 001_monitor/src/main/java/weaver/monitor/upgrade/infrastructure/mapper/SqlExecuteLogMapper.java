/*
 * Records which SQL script files were executed against which database, and reads them back, in the
 * UP_SQLEXECUTELOG table through a JdbcTemplate. The static sqlmap holds the DDL that builds this
 * table for each database type. queryInEm and querySqlRecord build WHERE clauses from whichever
 * filters are non-blank, and both hide rows whose deleted flag is not 0. save2Em updates a row
 * when its id already exists and inserts otherwise; insertBatch always inserts. Both write paths
 * first shorten long text fields so they fit their column widths, and every read goes through one
 * shared row mapper.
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

import weaver.monitor.bean.PageInfo;
import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.upgrade.domain.SqlExecuteLog;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

/**
 * 执行过的sql脚本  UP_SQLEXECUTELOG
 */
@Component
public class SqlExecuteLogMapper extends UpBaseMapper {

    /**
     * The template is looked up by type through SpringContextUtil when the instance is constructed
     * rather than injected, so the Spring context must already hold a JdbcTemplate at that point.
     */
    private JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);

    private static Logger logger = LogManager.getLogger(SqlExecuteLogMapper.class);
    public  static String tableName ="UP_SQLEXECUTELOG";


    /**
     * DDL statements keyed by database type name. The mysql list starts with the CREATE TABLE and
     * then has ALTER statements adding data_id, db_url and two indexes, which the CREATE statement
     * already defines.
     */
    public  static Map<String, List<String>> sqlmap = new HashMap<>();

    static {
        sqlmap.put("mysql", Arrays.asList(
                "CREATE TABLE "+tableName+"(" +
                        "id  decimal(20,0) primary key  comment 'ID', " +
                        "sqlfilename varchar(300) not null comment '脚本文件名', " +
                        "server_name  VARCHAR(128) comment '服务名', " +
                        "db_name varchar(100) not null  comment 'dbname', " +
                        "data_id varchar(100) , " +
                        "ip VARCHAR(64) comment 'ip', " +
                        "message varchar(550) comment '备注信息', " +
                        "task_id varchar(64)  comment '任务id', " +
                        "server_id varchar(64)  comment '服务id', " +
                        "sqlfilepath varchar(350) not null comment '脚本路径', " +
                        "upgnames VARCHAR(550) comment '补丁包名', " +
                        "err_count int default 0 comment '错误次数', " +
                        "skip_count int default 0 comment '跳过次数', " +
                        "exec_detail varchar(2500) comment '执行信息', " +
                        "db_url varchar(850) comment '数据库连接url', " +
                        "exectime datetime default CURRENT_TIMESTAMP comment '执行时间戳', " +
                        "deleted int default 0 comment '删除标记', " +
                        "index index_sqlfilename (sqlfilename), "+
                        "index index_db_name (db_name)"+
                        ")",
                " alter table "+ tableName+" add data_id varchar(100) " ,
                " alter table "+ tableName+" add db_url varchar(850) " ,
                " alter table "+ tableName+" add INDEX "+ tableName+"_index_sqlfilename (sqlfilename)" ,
                " alter table "+ tableName+" add INDEX "+ tableName+"_index_db_name (db_name)"));
        // h2 gets its own mutable copy of the mysql statements, so changing the h2 list cannot
        // touch the fixed-size Arrays.asList behind mysql.
        sqlmap.put("h2", new ArrayList<>(sqlmap.get("mysql")));
        // These database types get empty lists, so no DDL is defined for them here.
        sqlmap.put("sqlserver", new ArrayList<>());
        sqlmap.put("oracle", new ArrayList<>());
        sqlmap.put("dm", new ArrayList<>());
        sqlmap.put("st", new ArrayList<>());
        sqlmap.put("pg", new ArrayList<>());
    }


    /**
     * Passes null as the server name, so only task, server id and file name can narrow the result.
     */
    public List<SqlExecuteLog> getListInEm(String taskId, String serverId, String sqlfileName) {
        return this.queryInEm(taskId, serverId, null, sqlfileName);
    }

    /**
     * Each non-blank argument appends one "and column=? " clause and adds its value to the bind
     * list in the same order, so placeholders and values stay aligned. For example, taskId "t1", a
     * blank serverId and sqlfilename "a.sql" give "where deleted=0 and task_id=? and sqlfilename=?
     * " with args [t1, a.sql]. If every argument is blank, the query returns all rows that are not
     * deleted.
     */
    public List<SqlExecuteLog> queryInEm(String taskId, String serverId, String serverName, String sqlfilename) {
        String sqlwhere = " where deleted=0 ";
        List<Object> argsArrayList = new ArrayList<>();
        if (!Util.isBlank(taskId)) {
            sqlwhere += "and task_id=? ";
            argsArrayList.add(taskId);
        }
        if (!Util.isBlank(serverId)) {
            sqlwhere += "and server_id=? ";
            argsArrayList.add(serverId);
        }
        if (!Util.isBlank(serverName)) {
            sqlwhere += "and server_name=? ";
            argsArrayList.add(serverName);
        }
        if (!Util.isBlank(sqlfilename)) {
            sqlwhere += "and sqlfilename=? ";
            argsArrayList.add(sqlfilename);
        }
        String sql = "select * from "+ tableName+"" + sqlwhere;
        // Rows the mapper fails on come back as null elements in this list rather than aborting
        // the query.
        List<SqlExecuteLog> doList = jdbcTemplate.query(sql, argsArrayList.toArray(), upSqlExecuteLogBeanRemoteRowMapper);
        return doList;
    }

    /**
     * Substring search on file name with paging, newest exectime first; page and size are passed
     * unchanged to the inherited queryForPage.
     */
    public PageInfo<SqlExecuteLog> querySqlRecord(String sqlfilename, int page, int size) {
        StringBuilder whereSql = new StringBuilder();
        whereSql.append(" from ").append(tableName).append(" where deleted=0 ");

        List<Object> argsArrayList = new ArrayList<>();
        if (!Util.isBlank(sqlfilename)) {
            whereSql.append("and sqlfilename like ? ");
            // The value is wrapped in % on both sides, so "init" matches any file name containing
            // it.
            argsArrayList.add("%" + sqlfilename + "%");
        }

        // The count and list queries share the same FROM/WHERE text, so the total always reflects
        // the same filter as the page.
        String countSql = new StringBuilder("select count(1)").append(whereSql).toString();

        // The list query ends in two extra placeholders for limit and offset, and the args array
        // built here binds only the optional file-name value.
        String listSql = new StringBuilder("select *").append(whereSql).append("order by exectime desc limit ? offset ?").toString();
        return queryForPage(listSql, countSql, argsArrayList.toArray(), page, size, upSqlExecuteLogBeanRemoteRowMapper);
    }

    /**
     * Copies each column into a SqlExecuteLog; deleted is not mapped. Any exception is logged and
     * the row becomes null instead of failing the whole query.
     */
    private RowMapper<SqlExecuteLog> upSqlExecuteLogBeanRemoteRowMapper = (rs, i) -> {
        try {
            SqlExecuteLog d = new SqlExecuteLog();
            d.setId(rs.getString("id"));
            d.setTaskId(rs.getString("task_id"));
            d.setServerId(rs.getString("server_id"));
            d.setServerName(rs.getString("server_name"));
            d.setSqlFileName(rs.getString("sqlfilename"));
            d.setSqlFilePath(rs.getString("sqlfilepath"));
            d.setIp(rs.getString("ip"));
            d.setDbName(rs.getString("db_name"));
            d.setDataId(rs.getString("data_id"));
            d.setUpgNames(rs.getString("upgnames"));
            d.setExectime(rs.getString("exectime"));
            d.setErrCount(rs.getInt("err_count"));
            d.setSkipCount(rs.getInt("skip_count"));
            d.setMessage(rs.getString("message"));
            d.setDbUrl(rs.getString("db_url"));
            d.setExecDetail(rs.getString("exec_detail"));
            return d;
        } catch (Exception e) {
            logger.error("SqlExecuteLogMapper row mapper error", e);
            return null;
        }
    };


    /**
     * Returns true when one or more rows were updated or inserted. Any failure, including the
     * existence check, is rethrown as a plain Exception whose message carries the original
     * exception text.
     */
    public boolean save2Em(SqlExecuteLog d) throws Exception {
        try {
            String message = Util.null2String(d.getMessage());
            String execDetail = Util.null2String(d.getExecDetail());
            String upgnames = Util.null2String(d.getUpgNames());
            String dbUrl = Util.null2String(d.getDbUrl());

            // Long values keep their head and tail, with "......" and the original length between
            // them. A 600-char message becomes 250 + 6 + 250 + "--length(600)" (13) = 519 chars,
            // within the 550 column.
            if (message.length() > 500) {
                message = message.substring(0, 250) + "......" + message.substring(message.length() - 250) + "--length(" + message.length() + ")";
            }
            // A 3000-char detail becomes 1200 + 6 + 1200 + "--length(3000)" (14) = 2420 chars,
            // under varchar(2500). A detail of exactly 2500 chars is kept as is.
            if (execDetail.length() > 2500) {
                execDetail = execDetail.substring(0, 1200) + "......" + execDetail.substring(execDetail.length() - 1200) + "--length(" + execDetail.length() + ")";
            }
            if (upgnames.length() > 500) {
                upgnames = upgnames.substring(0, 250) + "......" +
                        upgnames.substring(upgnames.length() - 250) + "--length(" + upgnames.length() + ")";
            }
            // The URL keeps 235 chars at each end: a 900-char URL becomes 235 + 6 + 235 + 13 = 489
            // chars, inside the 850 column.
            if (dbUrl.length() > 500) {
                dbUrl = dbUrl.substring(0, 235) + "......" +
                        dbUrl.substring(dbUrl.length() - 235) + "--length(" + dbUrl.length() + ")";
            }
            boolean success = false;
            // An update is chosen only when the id is non-blank and already present. A non-blank
            // id that is not found falls to the insert, which stores a freshly generated id
            // instead of d's id.
            if (!Util.isBlank(d.getId()) &&
                    jdbcTemplate.queryForObject("select count(1) from "+ tableName+" where  id=?",
                            new Object[]{d.getId()}, Integer.class) > 0) {
                // The update path rewrites only the two counters, message and exec_detail; file,
                // server, database and time columns keep their first-inserted values.
                success = jdbcTemplate.update("update "+ tableName+" set err_count=?,skip_count=?,message=?,exec_detail=? where id=?",
                        new Object[]{d.getErrCount(), d.getSkipCount(), message, execDetail, d.getId()}) > 0;
            } else {
                String sql = "insert into "+ tableName+"(id,sqlfilename,server_name,db_name,data_id,ip,message,task_id,server_id,sqlfilepath,upgnames," +
                        "err_count,skip_count,exec_detail,db_url,exectime,deleted) values " +
                        "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
                // The 17 bind values follow the column list order exactly; deleted is always
                // written as 0.
                success = jdbcTemplate.update(sql, new Object[] { generateId(), d.getSqlFileName(), d.getServerName(),
                        d.getDbName(), d.getDataId(), d.getIp(), message, d.getTaskId(), d.getServerId(), d.getSqlFilePath(),
                        upgnames, d.getErrCount(), d.getSkipCount(), execDetail, dbUrl, d.getExectime(), 0 }) > 0;
            }
            return success;
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * Applies the same truncation rules as save2Em to each entry, but never checks for existing
     * rows; every entry becomes a new row with a generated id.
     */
    public void insertBatch(List<SqlExecuteLog> sqlExecuteLogs) {
        String sql ="insert into "+ tableName+"(id,sqlfilename,server_name,db_name,data_id,ip,message,task_id,server_id,sqlfilepath,upgnames," +
                        "err_count,skip_count,exec_detail,db_url,exectime,deleted) values " +
                        "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
        List<Object[]> batchArgs = new ArrayList<>();
        for (SqlExecuteLog sqlExecuteLog : sqlExecuteLogs) {
            String message = Util.null2String(sqlExecuteLog.getMessage());
            String execDetail = Util.null2String(sqlExecuteLog.getExecDetail());
            String upgnames = Util.null2String(sqlExecuteLog.getUpgNames());
            String dbUrl = Util.null2String(sqlExecuteLog.getDbUrl());

            if (message.length() > 500) {
                message = message.substring(0, 250) + "......" + message.substring(message.length() - 250) + "--length(" + message.length() + ")";
            }
            if (execDetail.length() > 2500) {
                execDetail = execDetail.substring(0, 1200) + "......" + execDetail.substring(execDetail.length() - 1200) + "--length(" + execDetail.length() + ")";
            }
            if (upgnames.length() > 500) {
                upgnames = upgnames.substring(0, 250) + "......" +
                        upgnames.substring(upgnames.length() - 250) + "--length(" + upgnames.length() + ")";
            }
            if (dbUrl.length() > 500) {
                dbUrl = dbUrl.substring(0, 235) + "......" +
                        dbUrl.substring(dbUrl.length() - 235) + "--length(" + dbUrl.length() + ")";
            }
            batchArgs.add(new Object[] { generateId(), sqlExecuteLog.getSqlFileName(), sqlExecuteLog.getServerName(),
                    sqlExecuteLog.getDbName(), sqlExecuteLog.getDataId(), sqlExecuteLog.getIp(), message,
                    sqlExecuteLog.getTaskId(), sqlExecuteLog.getServerId(), sqlExecuteLog.getSqlFilePath(),
                    upgnames, sqlExecuteLog.getErrCount(), sqlExecuteLog.getSkipCount(), execDetail, dbUrl,
                    sqlExecuteLog.getExectime(), 0 });
        }
        // All rows are sent in one batch call after the loop, so truncation of every entry happens
        // before any database write.
        jdbcTemplate.batchUpdate(sql, batchArgs);
    }
}
