/*
 * Keeps the active second-level path in table MONITOR_SECOND_PATH through raw JdbcTemplate SQL
 * rather than MyBatis. When the class loads, the static block checks information_schema for the
 * table in the current schema and creates it if it is absent. jdbcTemplate is taken from the
 * Spring context at that same moment, so the class must not load before the context holds a
 * JdbcTemplate. insertData soft-deletes the active rows and inserts the new one in one
 * transaction, so after a successful call only the new row has deleted = 0.
 * acquireEnableSecondPath reads that row back as a JSONObject.
 */
package weaver.monitor.rule.common.mapper;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.stereotype.Component;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.MonitorSecondPathEntity;
import weaver.monitor.util.DateUtils;
import weaver.monitor.util.SpringContextUtil;

/**
 * @description: 二级目录处理类
 */
@Component
public class MonitorSecondPathMapper {

    private static String tableName = "MONITOR_SECOND_PATH";

    private static final Logger logger = Logger.getLogger(MonitorSecondPathMapper.class);

    /**
     * Looked up while the class initialises rather than injected, because the static block below
     * needs it before any instance exists.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Uses MySQL-style DDL (auto_increment). deleted is a varchar that holds '0' for the active
     * row and '1' for replaced rows; the times are stored as formatted text.
     */
    private static String create_table_sql = " create table MONITOR_SECOND_PATH (id int auto_increment primary key,secondPath varchar(512) , createTime varchar(128), updateTime varchar(128),deleted varchar(10) )";

    /**
     * Returns true only when the query finds a row. A query failure is printed and reported as
     * false, which leads the static block to attempt the CREATE.
     */
    public static boolean checkTableExists() {
        // Compares the upper-cased name within the current schema only.
        String checkSql = "select 1 from information_schema.Tables where UPPER(Table_Name)='MONITOR_SECOND_PATH' and Table_Schema = schema() ";
        List<Map<String, Object>> mapList;
        try {
            logger.info("查看运维平台二级路径相关表是否存在:" + create_table_sql);
            mapList = jdbcTemplate.queryForList(checkSql);
            // Any returned row counts, because the query selects only a constant 1 per matching
            // table.
            if (mapList.size() > 0) {
                logger.info("MONITOR_SECOND_PATH表已存在");
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    //初始化
    static {
        // Java runs static initialisers in textual order, so this block sees create_table_sql and
        // jdbcTemplate already set. If the table exists but the check failed, the CREATE also
        // fails, and that failure is only logged, so class loading still completes.
        if (!checkTableExists()) {
            try {
                jdbcTemplate.execute(create_table_sql);
            } catch (Exception e) {
                e.printStackTrace();
                logger.info("创建二级路径记录表异常" + e.toString());
            }
        }
    }

    /**
     * There is no ORDER BY, so if several rows were active, get(0) below would take whichever row
     * the database returns first.
     */
    public static String queryMonitorSecondPathSql = "select  secondPath,createTime,updateTime from MONITOR_SECOND_PATH where deleted = 0";

    /**
     * @description: 获取生效的二级路径
     */
    public JSONObject acquireEnableSecondPath() {
        JSONObject object = new JSONObject();
        // Empty defaults mean a table with no active row still yields all three keys, each holding
        // an empty string.
        String secondPath = "";
        String createTime = "";
        String updateTime = "";
        try {
            //查看当前生效的配置路径
            List<Map<String, Object>> secondPathList = jdbcTemplate.queryForList(queryMonitorSecondPathSql);
            if (null != secondPathList && secondPathList.size() > 0) {
                Map<String, Object> map = secondPathList.get(0);
                // Spring's queryForList builds case-insensitive maps, so these mixed-case keys
                // match whatever case the driver reports. A NULL column makes toString throw, and
                // the catch turns that into the RuntimeException below.
                secondPath = map.get("secondPath").toString();
                createTime = map.get("createTime").toString();
                updateTime = map.get("updateTime").toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
            logger.info("获取当前生效的二级路径信息抛出异常:" + e.getMessage());
            // Callers see only this generic message; the underlying cause is printed and logged
            // just above.
            throw new RuntimeException("获取二级路径信息异常");
        }
        object.put("secondPath", secondPath);
        object.put("createTime", createTime);
        object.put("updateTime", updateTime);
        return object;
    }


    /**
     * @description: 插入数据
     */
    public boolean insertData(MonitorSecondPathEntity entity) {
        // Rejects a null entity and a null or empty path. A path made only of spaces passes, since
        // only the length is checked.
        if (null == entity || null == entity.getSecondPath() || entity.getSecondPath().length() < 1) {
            logger.info("插入二级路径失败，请填入正确路径信息");
            return false;
        }
        //上传数据限定唯一值
        String updateTime = DateUtils.getFormatDateTime(new Date());
        // updateTime is built from DateUtils, not from caller input, and the same stamp becomes
        // both times of the new row. Example: with /a active and /b inserted, /a gets deleted=1
        // and /b is stored with deleted 0, so the next read returns /b.
        String updateDeleteSql = "update MONITOR_SECOND_PATH set deleted=1 ,updateTime ='" + updateTime + "' where deleted = 0";
        String insertSql = " insert into MONITOR_SECOND_PATH (secondPath,createTime,updateTime,deleted) values(?,?,?,?) ";
        // The caller's entity is modified: its createTime, updateTime and deleted fields are
        // overwritten before the insert.
        entity.setCreateTime(updateTime);
        entity.setUpdateTime(updateTime);
        entity.setDeleted("0");
        DataSourceTransactionManager transactionManager = null;
        TransactionStatus status = null;
        try {
            // Built per call over the template's own DataSource. Spring binds the connection to
            // the thread by DataSource, so both jdbcTemplate calls below run inside this
            // transaction.
            transactionManager = new DataSourceTransactionManager(jdbcTemplate.getDataSource());
            status = transactionManager.getTransaction(new DefaultTransactionDefinition());
            //更新数据
            jdbcTemplate.execute(updateDeleteSql);
            //插入数据
            jdbcTemplate.update(insertSql, new Object[]{entity.getSecondPath(), entity.getCreateTime(), entity.getUpdateTime(), entity.getDeleted()});
            transactionManager.commit(status);
        } catch (Exception e) {
            // Rolls back only a transaction that was opened and not yet finished. If the insert
            // fails, the soft delete is undone and the previous path stays active.
            if (status != null && !status.isCompleted()) {
                transactionManager.rollback(status);
            }
            e.printStackTrace();
            logger.info("插入二级路径信息报错:" + e.getMessage());
            // A failure is reported only through the false return and the log; no exception
            // reaches the caller.
            return false;
        }
        logger.info("二级路径更新完成");
        return true;
    }

}
