/*
 * Reads and writes backup records in the UP_BACKUPRECORD table through a JdbcTemplate fetched from
 * the Spring context, and holds per-database DDL for creating that table. A row counts as live
 * only while bakfile_status is '1': every read filters on that value, and updateStatus or
 * updateStatusById can move a row out of that state. Reads that return full records share one
 * RowMapper that copies the ten columns into BackupRecordInfo. The paged task query returns only
 * distinct task ids plus a total count. Inserted ids come from the inherited generateId.
 */
package weaver.monitor.upgrade.infrastructure.mapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.upgrade.domain.BackupRecordInfo;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

/**
 * 处理数据库的类
 */
public class BackupRecordMapper extends UpBaseMapper {

    private static Logger logger = LogManager.getLogger(BackupRecordMapper.class);

    /**
     * Resolved once per instance while the object is being built, so a mapper can only be
     * constructed once SpringContextUtil can return the JdbcTemplate bean.
     */
    private JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);

    //表名
    public static String tableName = "UP_BACKUPRECORD";

    /**
     * 查询出所有的taskId且status为"1"的备份记录(分页)
     */
    public Map<String,Object> queryAllTaskId(String taskId , String startDate , String endDate ,int curPage , int pageSize) {
        // Bind values collect here in the same order as the ? markers appended to whereSql. The
        // count and list queries both reuse them, so every append to whereSql must be matched by
        // exactly one add here.
        List<Object> argsArrayList = new ArrayList<>();
        //bakfile_status为1即为有效数据
        StringBuilder whereSql = new StringBuilder(" from " + tableName +" where bakfile_status = ?");
        argsArrayList.add("1");
        // 检测是否是Mysql数据库
        if(JdbcTemplateUtil.DataBaseName.isMysql()) {
            // 获取开始日期和结束日期
            String startDateStr = Util.null2String(startDate).trim();
            String endDateStr = Util.null2String(endDate).trim();

            // 检查日期是否为空
            boolean hasStart = !Util.isBlank(startDateStr);
            boolean hasEnd = !Util.isBlank(endDateStr);

            // 根据日期条件构建SQL查询
            if (hasStart && hasEnd) {
                whereSql.append(" and bak_date between ? and ?");
                argsArrayList.add(startDateStr);
                argsArrayList.add(endDateStr);
            } else if (hasStart) {
                whereSql.append(" and bak_date >= ?");
                argsArrayList.add(startDateStr);
            } else if (hasEnd) {
                whereSql.append(" and bak_date <= ?");
                argsArrayList.add(endDateStr);
            }
        }
        // A blank taskId pages over all tasks. Rows with a null task_id are still excluded, so the
        // distinct list has no null entry.
        if (!Util.isBlank(taskId)){
            whereSql.append(" and task_id = ?");
            argsArrayList.add(taskId);
        } else {
            whereSql.append( " and task_id is not null");
        }
        String orderBySql = "";
        // bak_date is stored as text, so MySQL sorts it through STR_TO_DATE. Other databases get
        // no ORDER BY, and page order is whatever the database returns.
        if(JdbcTemplateUtil.DataBaseName.isMysql()){
            // 将字符串日期转换为日期后排序
            orderBySql = " ORDER BY STR_TO_DATE(bak_date, '%Y-%m-%d') DESC";
        }
        // Counts distinct task ids rather than rows, so totalSize matches the number of entries
        // the paged list can yield across all pages, not the number of backup files.
        String countSql = "select count(distinct task_id)" + whereSql;
        int totalSize = jdbcTemplate.queryForObject(countSql , Integer.class , argsArrayList.toArray());
        // 当前页
        int safeCurPage = Math.max(curPage , 1);
        // 每页大小
        int safePageSize = Math.max(pageSize , 0);
        // 相当于 → SQL中的 OFFSET 开始位置 value
        int startRow = (safeCurPage - 1) * safePageSize;

        // 执行查询
        String listSql = "select distinct task_id" + whereSql + orderBySql + " limit ?, ?";
        // Paging values were clamped first: a curPage below 1 becomes 1, and a negative pageSize
        // becomes 0, which yields an empty page. For curPage 3 and pageSize 10, startRow is
        // (3-1)*10 = 20, so MySQL's "limit offset, count" form gives LIMIT 20, 10, which is rows
        // 21 to 30. The filter arguments are copied so the count query keeps its shorter list.
        List<Object> listArgs = new ArrayList<>(argsArrayList);
        listArgs.add(startRow);
        listArgs.add(safePageSize);
        // queryForList with String.class needs a single-column result, which "select distinct
        // task_id" provides.
        List<String> list = jdbcTemplate.queryForList(listSql, listArgs.toArray(), String.class);
        // 封装返回结果
        Map<String, Object> map = new HashMap<>();
        map.put("data", list);
        map.put("totalSize", totalSize);

        return map;
    }

    /**
     * 根据任务编号查询
     */
    public List<BackupRecordInfo> queryByTaskId(String taskId) {
        // Blank ids are rejected with IllegalArgumentException instead of returning an empty list,
        // so callers must validate input first.
        if (Util.isBlank(taskId)) {
            throw new IllegalArgumentException("传入的参数不能为空");
        }
        String baseSql = "select * from " + tableName + " where task_id=? and bakfile_status='1'";
        // Returns every live record of the task, which may be several, and an empty list when none
        // match.
        List<BackupRecordInfo> doList = jdbcTemplate.query(baseSql, new Object[]{taskId}, upBackupRecordBeanRemoteRowMapper);
        return doList;
    }

    /**
     * 根据id查询
     */
    public List<BackupRecordInfo> queryById(String id) {
        if (Util.isBlank(id)) {
            throw new IllegalArgumentException("传入的参数不能为空");
        }
        String baseSql = "select * from " + tableName + " where id=? and bakfile_status='1'";
        // Returns a list although id is the primary key in every DDL below, so at most one element
        // comes back. A record whose status is no longer '1' is treated as absent.
        List<BackupRecordInfo> doList = jdbcTemplate.query(baseSql, new Object[]{id}, upBackupRecordBeanRemoteRowMapper);
        return doList;
    }

    /**
     * 查询bakName
     */
    public List<String> queryBakName() {
        // Includes duplicates when several live rows share a bak_name; nothing in this table makes
        // bak_name unique.
        String baseSql = "select  bak_name from " + tableName + " where bakfile_status='1'";
        List<String> doList = jdbcTemplate.queryForList(baseSql, String.class);
        return doList;
    }

    /***
     * 清空表
     */
    public void clear() {
        // TRUNCATE removes every row regardless of bakfile_status, not just live ones.
        String baseSql = "truncate table " + tableName;
        jdbcTemplate.execute(baseSql);
    }

    /**
     * 根据bakName判断是否存在
     */
    public boolean queryExistByBakName(String bakName) {
        if (Util.isBlank(bakName)) {
            throw new IllegalArgumentException("传入的参数不能为空");
        }
        String baseSql = "select * from " + tableName + " where bakfile_status='1' and bak_name =?";
        // Loads full rows only to test for presence. Only records still in status '1' count. A row
        // the mapper turned into null still makes the list non-empty, so the result is then true.
        List<BackupRecordInfo> doList = jdbcTemplate.query(baseSql, new Object[]{bakName}, upBackupRecordBeanRemoteRowMapper);
        if (doList.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 将备份记录的数据插入到数据库
     */
    public boolean insertListInEm(BackupRecordInfo b) {

        //拼接sql
        String sql = "INSERT INTO " + tableName
                + "(id,server_name,bak_date,bak_name,upgrade_package_num,server_id,task_id,bakfile_status,ip,install_path) VALUES(?,?,?,?,?,?,?,?,?,?)";
        try {
            // The row id is generated here, and any id on the passed record is ignored. Only
            // DataAccessException is caught and turned into false; other runtime exceptions, such
            // as from a null record, propagate.
            jdbcTemplate.update(sql, new Object[]{generateId(), b.getServerName(), b.getBakDate(), b.getBakName(), b.getUpgradePackageNum(), b.getServerId(), b.getTaskId(), b.getBakfileStatus(), b.getIp(), b.getInstallPath()});
            return true;
        } catch (DataAccessException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 根据bakName更新bakfile_status
     */
    public boolean updateStatus(String bakName, int status) {
        if (Util.isBlank(bakName)) {
            return false;
        }
        String sql = "UPDATE " + tableName
                + " set bakfile_status = ? where bak_name = ?";
        try {
            // true only means the statement ran without a DataAccessException. It stays true when
            // no row has that bak_name, because the update count is discarded. The int status is
            // bound into a varchar column.
            jdbcTemplate.update(sql, new Object[]{status, bakName});
            return true;
        } catch (DataAccessException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 根据id将bakfile_status更新为2
     */
    public boolean updateStatusById(String id) {
        // A blank id returns false without touching the database, the same result as a failed
        // update.
        if (Util.isBlank(id)) {
            return false;
        }
        String sql = "UPDATE " + tableName
                + " set bakfile_status = '2' where id = ?";
        try {
            // As in updateStatus, an id that matches no row still yields true because the affected
            // row count is not checked.
            jdbcTemplate.update(sql, new Object[]{id});
            return true;
        } catch (DataAccessException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 处理数据
     * 里面的字段需与表的列名对应
     */
    private RowMapper<BackupRecordInfo> upBackupRecordBeanRemoteRowMapper = (rs, i) -> {
        // Instance field initializers run at construction, so this mapper exists before any query
        // method runs, even though it is declared after them. A failure on any column is logged
        // and the row is returned as null, so JdbcTemplate adds a null element to the result list
        // instead of aborting the query.
        try {

            BackupRecordInfo backupRecordInfo = new BackupRecordInfo();

            // Column names must match the DDL in sqlmap. Every column, including the numeric id,
            // is read as a string.
            backupRecordInfo.setId(rs.getString("id"));
            backupRecordInfo.setServerName(rs.getString("server_name"));
            backupRecordInfo.setBakDate(rs.getString("bak_date"));
            backupRecordInfo.setBakName(rs.getString("bak_name"));
            backupRecordInfo.setUpgradePackageNum(rs.getString("upgrade_package_num"));
            backupRecordInfo.setServerId(rs.getString("server_id"));
            backupRecordInfo.setTaskId(rs.getString("task_id"));
            backupRecordInfo.setBakfileStatus(rs.getString("bakfile_status"));
            backupRecordInfo.setIp(rs.getString("ip"));
            backupRecordInfo.setInstallPath(rs.getString("install_path"));

            return backupRecordInfo;
        } catch (Exception e) {
            logger.warn("BackupRecordMapper row mapper error ", e);
            return null;
        }
    };

    //建表sql语句
    public static Map<String, List<String>> sqlmap = new HashMap<>();

    static {
        // Each list holds the create-table statement first and then an index on id. The map keys
        // name database types.
        sqlmap.put("mysql", Arrays.asList("CREATE TABLE " + tableName
                        + "(id  decimal(20,0) primary key comment 'ID', "
                        + "server_name varchar(64) comment '服务名', "                          //服务名
                        + "bak_date varchar(64) comment '备份日期', "                         //备份日期
                        + "bak_name varchar(128) comment '备份文件名', "                       //备份文件名
                        + "upgrade_package_num varchar(128)  comment '升级包号', " +  // 升级包号
                        "server_id varchar(128) comment '服务id', " +  // 服务id
                        "task_id varchar(128) comment '升级任务号', "  + //升级任务号
                        "bakfile_status varchar(32) comment '0--失效 1--正常', "   +   //备份状态判断
                        "ip varchar(64) comment '服务所在机器ip', " +
                        "install_path varchar(256) comment '文件目录' )",  //安装路径
                " create index " + tableName + "_index_id ON " + tableName + "(id)"));

        // H2 gets a separate copy of the MySQL statements, including the MySQL-style column
        // comments, rather than DDL of its own.
        sqlmap.put("h2", new ArrayList<>(sqlmap.get("mysql")));

        // The non-MySQL variants keep the same columns and sizes but type id as bigint or number
        // and drop the column comments.
        sqlmap.put("sqlserver", Arrays.asList("create table " + tableName +""
                + "(id bigint primary key , " +
                "server_name varchar(64) , " +
                "bak_date varchar(64) , " +
                "bak_name varchar(128) , " +
                "upgrade_package_num varchar(128) , " +
                "server_id varchar(128) , " +
                "task_id varchar(128) , " +
                "bakfile_status varchar(32) , " +
                "ip varchar(64) , " +
                "install_path varchar(256) )",
                " create index " + tableName + "_index_id ON " + tableName + "(id)"));

        sqlmap.put("oracle", Arrays.asList("create table " + tableName +""
                + "(id number primary key , " +
                "server_name varchar2(64) , " +
                "bak_date varchar2(64) , " +
                "bak_name varchar2(128) , " +
                "upgrade_package_num varchar2(128) , " +
                "server_id varchar2(128) , " +
                "task_id varchar2(128) , " +
                "bakfile_status varchar2(32) , " +
                "ip varchar2(64) , " +
                "install_path varchar2(256) )",
                " create index " + tableName + "_index_id ON " + tableName + "(id)"));
        sqlmap.put("dm", Arrays.asList("create table " + tableName +""
                        + "(id number primary key , " +
                        "server_name varchar(64) , " +
                        "bak_date varchar(64) , " +
                        "bak_name varchar(128) , " +
                        "upgrade_package_num varchar(128) , " +
                        "server_id varchar(128) , " +
                        "task_id varchar(128) , " +
                        "bakfile_status varchar(32) , " +
                        "ip varchar(64) , " +
                        "install_path varchar(256) )",
                " create index " + tableName + "_index_id ON " + tableName + "(id)"));
        // 'st' reuses the 'dm' statements as an independent mutable copy, so changing one list
        // does not alter the other.
        sqlmap.put("st", new ArrayList<>(sqlmap.get("dm")));
        sqlmap.put("pg", Arrays.asList("create table " + tableName +""
                        + "(id bigint primary key , " +
                        "server_name varchar(64) , " +
                        "bak_date varchar(64) , " +
                        "bak_name varchar(128) , " +
                        "upgrade_package_num varchar(128) , " +
                        "server_id varchar(128) , " +
                        "task_id varchar(128) , " +
                        "bakfile_status varchar(32) , " +
                        "ip varchar(64) , " +
                        "install_path varchar(256) )",
                " create index " + tableName + "_index_id ON " + tableName + "(id)"));
    }
}
