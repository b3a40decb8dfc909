/*
 * Stores links between a script id and a SQL file id, with a rule description, in UP_ScriptMatch,
 * and holds per-database DDL for that table. Lookups by either id share one builder-based
 * RowMapper. insertOrUpdateInEm writes with script_id as the key. refreshId gives generated ids to
 * rows whose id is null and then tries to add a primary key. Database failures in the lookup and
 * write methods are rethrown as checked Exceptions carrying the original message.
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

import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.upgrade.domain.ScriptMatch;
import weaver.monitor.util.SpringContextUtil;

public class ScriptMatchMapper extends UpBaseMapper {
    private static Logger logger = LogManager.getLogger(ScriptMatchMapper.class);

    private JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);
    //表名
    public static String tableName = "UP_ScriptMatch";
    /**
     * Must stay declared after tableName, because the static block below reads tableName while
     * filling this map.
     */
    public static Map<String , List<String>> sqlmap = new HashMap<>();

    public List<ScriptMatch> queryBySqlFileIdInEm(String sqlfileId) throws Exception {
        String sql = "select * from " + tableName + " where sqlfile_id=?";
        try {
            // Returns every mapping for the file, or an empty list when none exist. A query
            // failure surfaces as a checked Exception, while a row mapping failure only yields a
            // null element.
            List<ScriptMatch> list = jdbcTemplate.query(sql, new Object[]{sqlfileId}, scriptMatchRowMapper);
            return list;
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    public ScriptMatch queryByScriptIdInEm(String scriptId) throws Exception {
        String sql = "select * from " + tableName + " where script_id=?";
        try {
            List<ScriptMatch> list = jdbcTemplate.query(sql, new Object[]{scriptId}, scriptMatchRowMapper);
            // No match yields null rather than an exception. When several rows share one script_id
            // the first is returned, and without ORDER BY the database decides which one that is.
            if (list.size() <= 0) {
                return null;
            }
            return list.get(0);
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }


    private RowMapper<ScriptMatch> scriptMatchRowMapper = (rs, i) -> {
        try {
            // The id column is not read, so mapped objects carry no id. Failures are logged by
            // message only, and the row becomes null in the result list.
            String upSqlFileBeanId =  rs.getString("sqlfile_id");
            String upSqlBeanId =  rs.getString("script_id");
            String ruleDesc =  rs.getString("rule_desc");
            ScriptMatch d = ScriptMatch.Builder().upSqlFileBeanId(upSqlFileBeanId).upSqlBeanId(upSqlBeanId).ruleDesc(ruleDesc).build();
            return d;
        } catch (Exception e) {
            logger.warn("scriptMatchMapper row mapper error, {}" ,  e.getMessage());
            return null;
        }
    };

    //建表sql语句
    static {
        // For MySQL, the second statement adds id as the first column of a table that lacks it.
        // Existing rows then have a null id, which is the case refreshId fills in.
        sqlmap.put("mysql",Arrays.asList("CREATE TABLE " + tableName + "(id  decimal(20,0) primary key  comment 'ID', sqlfile_id varchar(64),script_id varchar(64),rule_desc varchar(800)   )"
        		,  " alter table " + tableName + " add id  decimal(20,0) first"
        		));
        // H2 copies the MySQL pair and 'st' copies 'dm'. The remaining types get only the create
        // statement.
        sqlmap.put("h2", new ArrayList<>(sqlmap.get("mysql")));
        sqlmap.put("sqlserver", Arrays.asList("CREATE TABLE " + tableName + "(id  bigint primary key , sqlfile_id varchar(64),script_id varchar(64),rule_desc varchar(800)   )"));
        sqlmap.put("oracle", Arrays.asList("CREATE TABLE " + tableName + "(id number primary key , sqlfile_id varchar2(64),script_id varchar2(64),rule_desc varchar2(800)   )"));
        sqlmap.put("dm", Arrays.asList("CREATE TABLE " + tableName + "(id number primary key , sqlfile_id varchar(64),script_id varchar(64),rule_desc varchar(800)   )"));
        sqlmap.put("st",new ArrayList<>(sqlmap.get("dm")));
        sqlmap.put("pg", Arrays.asList("CREATE TABLE " + tableName + "(id  bigint primary key , sqlfile_id varchar(64),script_id varchar(64),rule_desc varchar(800)   )"));
    }

    /***
     * 处理ScriptMatch数据
     */
    public synchronized boolean insertOrUpdateInEm(ScriptMatch d) throws Exception {
        try {
            boolean success;
            // Keyed by script_id. An existing match has its sqlfile_id and rule_desc replaced and
            // keeps its id; otherwise a row is inserted with a generated id.
            if (jdbcTemplate.queryForObject("select count(1) from " + tableName + " where script_id=?", new Object[]{d.getScriptId()}, Integer.class) > 0) {
                success = jdbcTemplate.update("update " + tableName + " set sqlfile_id=?,rule_desc=? where script_id=?", new Object[]{d.getSqlfileId(), d.getRuleDesc(), d.getScriptId()}) > 0;
            } else {
                success = jdbcTemplate.update("insert into " + tableName + "(id,sqlfile_id,script_id,rule_desc) values(?,?,?,?)",
                        new Object[]{generateId(), d.getSqlfileId(), d.getScriptId(), d.getRuleDesc()}) > 0;
            }
            return success;
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * 需要在id不完整的情况下调用
     */
    public void refreshId() {

        // Sorting by script_id fixes the order in which rows receive generated ids.
        String sql = "select * from " + tableName + "  where id is null  order by script_id asc";
        List<ScriptMatch> result = jdbcTemplate.query(sql , new Object[]{} , scriptMatchRowMapper);

        for (ScriptMatch d:result) {
            try{
                // Each row is updated by script_id, so rows sharing a script_id all take the id
                // generated in that iteration. A failing row is logged and the loop moves on.
                jdbcTemplate.update("update "+ tableName +" set id=? where script_id=?",new Object[]{generateId(),d.getScriptId()});
            } catch (Exception e){
                logger.warn("refreshId error, {}" , e.getMessage());
            }
        }
        //这里可添加主键
        try{
            // Runs only after the ids are filled. If the statement fails for any reason, a new
            // exception with a fixed "already added" message is printed and the method returns
            // normally.
            jdbcTemplate.update("alter table  "+ tableName +" add primary key(id)");
        }catch (Exception e){
            Exception e1 = new Exception("已添加过主键");
            e1.printStackTrace();
        }

    }

}
