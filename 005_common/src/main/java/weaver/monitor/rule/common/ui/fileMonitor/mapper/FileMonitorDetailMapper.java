/*
 * Keeps a per-server table of scanned file records (path, MD5, status and flags), and reads a
 * separate watch_file_change log to report which files a server added, changed or removed after a
 * given time. The table and its index are created once, when the class first loads, through a
 * Spring JdbcTemplate taken from the application context. Every method is keyed on serverId. Scans
 * insert rows, and updateCompareFlag then marks them compared. queryFileCompareFlag and
 * checkScannedInitOrNot test that state, per-id updates move a row's status, and
 * upgradeCompletedDeleteRecord wipes the server's rows. Every method except judgeException catches
 * database errors, logs them and reports them as false, null or an empty set; judgeException lets
 * them propagate.
 */
package weaver.monitor.rule.common.ui.fileMonitor.mapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.ui.fileMonitor.entity.FileMonitorDetail;
import weaver.monitor.rule.common.ui.fileMonitor.util.FileMonitorUtil;
import weaver.monitor.rule.common.ui.fileMonitor.util.WhiteListUtil;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.util.SpringContextUtil;

public class FileMonitorDetailMapper {

    /**
     * Resolved once when the class loads, so the Spring context must already hold a JdbcTemplate
     * before this class is first touched; the static block below uses it straight away.
     */
    private static JdbcTemplate jdbcTemplate = (JdbcTemplate)SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Public and non-final, yet read at class load by createSql and the static block; the other
     * SQL strings in this class hard-code the same table name instead of using it.
     */
    public static String tableName = "FILE_MONITOR_DETAIL";

    /**
     * The nine placeholders bind in the order of the array built in insertData. id comes from
     * auto_increment and bakField2 is not listed, so a new row starts with bakField2 null and
     * judgeException does not count it.
     */
    private String insertSql = " insert into  FILE_MONITOR_DETAIL ( serverId,serverName,md5,status,fileName,filePath,compareFlag,checkData,bakField1) values(?,?,?,?,?,?,?,?,?) ";

    /**
     * MySQL-style DDL (auto_increment, column comments). Static fields initialise in textual
     * order, so tableName and this string must stay declared above the static block that executes
     * it.
     */
    private static String createSql = "CREATE TABLE " + tableName + ""+ "(" +
            " id  int auto_increment primary key," +
            " serverId varchar(64)," +
            " serverName varchar(256)," +
            " md5 varchar(300)," +
            " fileName VARCHAR(300) ," +
            " filePath VARCHAR(600) ," +
            " checkData datetime ," +
            "status  VARCHAR(10) comment '0对比上一次扫描无变动,1对比上一次扫描有变动'," +
            " compareFlag  VARCHAR(10) comment '0 未记录对比信息，1 已记录对比信息'," +
            " bakField1 VARCHAR(10), bakField2 VARCHAR(10) " +
            "   )";

    static {
        // Only a missing table triggers creation; an existing table is never altered, so columns
        // added to createSql do not reach databases that already have the table.
        if (!FileMonitorUtil.checkTableExists(tableName)) {
            ToolUpgradeLogger.info("开始初始化创建FILE_MONITOR_DETAIL表createSql:" + createSql);
            // A failure here is not caught, so the exception escapes the static initializer and
            // the class cannot be initialised; the index step below, by contrast, only logs its
            // failure.
            jdbcTemplate.execute(createSql);
            try {
                // The column order filePath, serverId matches the lookup in
                // queryDetailByFilePathAndServerId.
                String createIndex = "CREATE INDEX idx_file_monitor_detail ON FILE_MONITOR_DETAIL(filePath,serverId,serverName)";
                jdbcTemplate.execute(createIndex);
            } catch (Exception e) {
                e.printStackTrace();
                ToolUpgradeLogger.info("创建索引报错:" + e.toString());
            }
            ToolUpgradeLogger.info("创建FILE_MONITOR_DETAIL表成功");
        }
    }

    /**
     * Marks every row of the server as compared, which is what queryFileCompareFlag later checks.
     * Returns true even when no row matched; it returns false only when the update throws.
     */
    public boolean updateCompareFlag(String serverId) {
        String updateSql = " update FILE_MONITOR_DETAIL set compareFlag ='1' where serverId =?" ;
        try {
            jdbcTemplate.update(updateSql, new Object[]{serverId});
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("更新语句抛出异常:" + updateSql);
            return false;
        }
        return true;
    }

    public boolean updateRecordNotFoundById(String id) {
        // Moves a row to status '1' and bakField1 '1' unless its status is '3'. In SQL a NULL
        // status makes the comparison unknown, so rows with a null status are left unchanged too.
        // True means no exception, not that a row changed.
        String updateSql = " update FILE_MONITOR_DETAIL set status ='1' , bakField1='1' where id =? and status !='3'"  ;
        try {
            jdbcTemplate.update(updateSql, new Object[]{id});
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("更新语句抛出异常:" + updateSql);
            return false;
        }
        return true;
    }

    public boolean updateRecordNoChangeById(String id) {
        // Only a row currently in status '2' goes to '0'; any other status, or an unknown id,
        // leaves the table as it is and still returns true.
        String updateSql = " update FILE_MONITOR_DETAIL set bakField1='1',status='0' where id =? and status ='2' "   ;
        try {
            jdbcTemplate.update(updateSql, new Object[]{id});
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("更新语句抛出异常:" + updateSql);
            return false;
        }
        return true;
    }

    /**
     * 查询数据库中，该节点上次存储的文件Id信息
     */
    public Set<String> acqureiIdSet(String serverId) {
        // Ids come back as strings via concatenation, so a numeric key becomes its decimal text,
        // for example 42 becomes "42". A failed query is logged and yields an empty set, the same
        // result as a server with no rows, so callers cannot tell the two apart.
        String sql = "select id  from FILE_MONITOR_DETAIL where serverId=?"   ;
        Set<String> md5TableIdSet = new HashSet<>();
        try {
            List<Map<String,Object>> mapDeleteList = jdbcTemplate.queryForList(sql,new Object[]{serverId});
            if (null !=mapDeleteList && mapDeleteList.size() >0){
                for (Map<String, Object> map : mapDeleteList) {
                    String id = map.get("id")+"";
                    md5TableIdSet.add(id);
                }
            }
        }catch (Exception e){
            ToolUpgradeLogger.info("获取该服务素有ID信息失败:" + e.toString());
        }
        return md5TableIdSet;
    }

    /**
     * 根据文件路径和服务ID查询文件记录（只取第一条）
     */
    public FileMonitorDetail queryDetailByFilePathAndServerId(String serverId, String filePath){
        // Only the first row decides the result, because the loop returns on its first pass;
        // further rows for the same path and server are ignored.
        String sql = "select id ,md5 from FILE_MONITOR_DETAIL where filePath =? and serverId=?";
        try {
            List<Map<String,Object>> mapDeleteList = jdbcTemplate.queryForList(sql,new Object[]{filePath,serverId});
            if (null !=mapDeleteList && mapDeleteList.size() >0){
                for (Map<String, Object> map : mapDeleteList) {
                    String id = map.get("id")+"";
                    String md5 = map.get("md5")+"";
                    // Concatenation turns a null column into the text "null", so these checks
                    // reject only empty strings; a row with a null md5 still yields a detail whose
                    // md5 is "null".
                    if (null !=id && id.length() >0 && null != md5 && md5.length() >0){
                        FileMonitorDetail detail= new FileMonitorDetail();
                        detail.setId(id);
                        detail.setMd5(md5);
                        return detail;
                    }else{
                        return null;
                    }
                }
            }
        }catch (Exception e){
            // Errors log only the path and return null, the same result as no match.
            ToolUpgradeLogger.info("根据filePath和serverId查询获取数据记录失败:" + filePath);
        }
        return null;
    }

    /**
     * 查询某一个节点，在某一段时间内，文件的变动信息
     */
    public boolean acquireChangeFileMsgByRuntime(String serverId,Map<String,Object> resultMap,String queryTime) {
        // The three queries differ only in the type code: '3' feeds insertFileList, '1'
        // updateFileList and '2' deleteFileList. changeDate > ? is strict, so a change stamped
        // exactly at queryTime is not reported.
        String query_rutime_insert_sql = " select serverName, filePath from watch_file_change where serverId=?" +
                " and type ='3' and changeDate > ?"
                ;

        String query_rutime_update_sql = " select serverName,filePath from watch_file_change where serverId=?" +
                " and type ='1' and changeDate > ?"
                ;

        String query_rutime_delete_sql = " select serverName, filePath from watch_file_change where serverId=?" +
                " and type ='2' and changeDate > ?"
                ;

        // Each query has its own try block, which logs its failure and hands it on, so a failed
        // query ends in status false below instead of an empty list.
        try {
            // A HashSet collapses repeated changes to one path into one entry, so a file modified
            // five times since queryTime is listed once.
            Set<String> insertList = new HashSet<>();
            try {

                List<Map<String, Object>> mapInsertList_rumtime = jdbcTemplate.queryForList(query_rutime_insert_sql, new Object[]{serverId, queryTime});
                if (null != mapInsertList_rumtime && mapInsertList_rumtime.size() > 0) {
                    for (Map<String, Object> map : mapInsertList_rumtime) {
                        String filePath = map.get("filePath") + "";
                        String serverName = map.get("serverName") + "";

                        // Paths containing both "apps" and "unzip_systemei" are skipped before the
                        // white-list check; the same filter repeats in the update and delete loops
                        // below.
                        if (null != filePath && filePath.contains("apps") && filePath.contains("unzip_systemei")) {
                            continue;
                        }
                        // A true result from whiteListFilter drops the path, the same meaning
                        // insertData gives it.
                        boolean whiteListFlag = WhiteListUtil.whiteListFilter(serverName, filePath);
                        if (!whiteListFlag) {
                            insertList.add(filePath);
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                ToolUpgradeLogger.info("实时监控推送数据异常:" + e.toString());
                throw e;
            }

            Set<String> updateList = new HashSet<>();
            try {

                List<Map<String, Object>> mapInsertList_update = jdbcTemplate.queryForList(query_rutime_update_sql, new Object[]{serverId, queryTime});
                if (null != mapInsertList_update && mapInsertList_update.size() > 0) {
                    for (Map<String, Object> map : mapInsertList_update) {
                        String filePath = map.get("filePath") + "";
                        String serverName = map.get("serverName") + "";

                        if (null != filePath && filePath.contains("apps") && filePath.contains("unzip_systemei")) {
                            continue;
                        }
                        boolean whiteListFlag = WhiteListUtil.whiteListFilter(serverName, filePath);
                        if (!whiteListFlag) {
                            updateList.add(filePath);
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                ToolUpgradeLogger.info("实时监控推送数据异常:" + e.toString());
                throw e;
            }

            Set<String> deleteList = new HashSet<>();
            try {
                List<Map<String, Object>> mapInsertList_delete = jdbcTemplate.queryForList(query_rutime_delete_sql, new Object[]{serverId, queryTime});
                if (null != mapInsertList_delete && mapInsertList_delete.size() > 0) {
                    for (Map<String, Object> map : mapInsertList_delete) {
                        String filePath = map.get("filePath") + "";
                        String serverName = map.get("serverName") + "";

                        if (null != filePath && filePath.contains("apps") && filePath.contains("unzip_systemei")) {
                            continue;
                        }
                        boolean whiteListFlag = WhiteListUtil.whiteListFilter(serverName, filePath);
                        if (!whiteListFlag) {
                            deleteList.add(filePath);
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                ToolUpgradeLogger.info("实时监控推送数据异常:" + e.toString());
                throw e;
            }

            // The sets are copied into lists for the result, so list order is the HashSet's
            // iteration order, not the order of changeDate.
            List<String> insertListNow = new ArrayList<>();
            if (null != insertList && insertList.size() > 0) {
                for (String insertFile : insertList) {
                    insertListNow.add(insertFile);
                }
            }
            List<String> updateListNow = new ArrayList<>();
            if (null != updateList && updateList.size() > 0) {
                for (String updatFile : updateList) {
                    updateListNow.add(updatFile);
                }
            }
            List<String> deleteListNow = new ArrayList<>();
            if (null != deleteList && deleteList.size() > 0) {
                for (String deleteFile : deleteList) {
                    deleteListNow.add(deleteFile);
                }
            }
            // Both branches store the same keys with status true, and only msg differs. Callers
            // must look at the list sizes, not status, to learn whether anything changed.
            if (insertListNow.size() <= 0 && updateListNow.size() <= 0 && deleteListNow.size() <= 0) {
                resultMap.put("insertFileList", insertListNow);
                resultMap.put("updateFileList", updateListNow);
                resultMap.put("deleteFileList", deleteListNow);
                resultMap.put("status", true);
                resultMap.put("msg", "文件变动检测通过");
            } else {
                resultMap.put("insertFileList", insertListNow);
                resultMap.put("updateFileList", updateListNow);
                resultMap.put("deleteFileList", deleteListNow);
                resultMap.put("status", true);
                resultMap.put("msg", "文件变动检测完成");
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
            resultMap.put("status",false);
            resultMap.put("msg",e.toString());
            // On failure the three list keys hold empty strings, not lists, so a caller must read
            // status before casting them to List.
            resultMap.put("insertFileList",  "");
            resultMap.put("updateFileList",  "");
            resultMap.put("deleteFileList",  "");
            return false;
        }
    }


    /**
     * 判断该节点是否已初始化完成
     */
    public boolean queryFileCompareFlag(String serverId) {
        // The count query yields a single row, so the loop body runs once. Rows written by
        // insertData count here only after updateCompareFlag has set their flag to '1'.
        String checkSql = "select count(1) as countNum from FILE_MONITOR_DETAIL where serverId=? and compareFlag ='1' ";
        try {
            List<Map<String, Object>> mapList = jdbcTemplate.queryForList(checkSql, new Object[]{serverId});
            if (null != mapList && mapList.size() > 0) {
                for (Map<String, Object> map : mapList) {
                    // 遍历每一行数据
                    String countNum = map.get("countNum") + "";
                    // Returns true when at least one row carries compareFlag '1'. Any query
                    // failure yields false.
                    if(Integer.parseInt(countNum)>0){
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("检测服务是否初始化文件Md5抛出异常:" + checkSql);
        }
        return false;
    }

    /**
     * 判断该节点是否已有扫描记录
     */
    public boolean checkScannedInitOrNot(String serverId) {
        // Unlike queryFileCompareFlag, any row for the server counts, whatever its flags. This
        // becomes true as soon as insertData has written one record, and false again after
        // upgradeCompletedDeleteRecord; a failed query also gives false.
        String checkSql = "select count(1) as countNum from FILE_MONITOR_DETAIL where serverId=?";
        try {
            List<Map<String, Object>> mapList = jdbcTemplate.queryForList(checkSql, new Object[]{serverId});
            if (null != mapList && mapList.size() > 0) {
                for (Map<String, Object> map : mapList) {
                    // 遍历每一行数据
                    String countNum = map.get("countNum") + "";
                    if(Integer.parseInt(countNum)>0){
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("检测服务是否初始化文件Md5抛出异常:" + checkSql);
        }
        return false;
    }

    public boolean updateExceptionMd5(String serverId) {
        // Flags every row of the server with bakField2 '0', the marker judgeException counts.
        // Among these methods only upgradeCompletedDeleteRecord removes it, by deleting the rows.
        String deleteSql = " update FILE_MONITOR_DETAIL set bakField2='0' where serverId=? " ;
        try {
            jdbcTemplate.update(deleteSql,new Object[]{serverId});
            ToolUpgradeLogger.info(deleteSql+"执行成功");
            return true;
        }catch (Exception e){
            e.printStackTrace();
            ToolUpgradeLogger.info("升级完成后清理该服务升级记录抛出异常:" + e.toString());
            return false;
        }
    }


    /**
     * 判断是否文件发生过异常的MD5变更
     */
    public boolean judgeException(String serverId){
        String query_sql = " select count(1) as totalNum from FILE_MONITOR_DETAIL where bakField2='0'  and serverId=? ";
        // There is no try block here, so a database error or a non-numeric count propagates to the
        // caller instead of becoming false.
        List<Map<String, Object>> mapList =  jdbcTemplate.queryForList(query_sql,new Object[]{serverId});
        if(null!=mapList && mapList.size()>0){
            for (Map<String, Object> map : mapList) {
                // 遍历每一行数据
                String totalNum = map.get("totalNum")+"";
                if(null !=totalNum && totalNum.length()>0){
                    // The single count row decides the result: 3 flagged rows give true, 0 give
                    // false.
                    return Integer.parseInt(totalNum)>0;
                }
            }
        }
        return false;
    }

    /**
     * 升级完成后，删除该节点的升级信息
     */
    public boolean upgradeCompletedDeleteRecord(String serverId) {
        // Removes every record of the server, flags included. Afterwards checkScannedInitOrNot and
        // queryFileCompareFlag return false and acqureiIdSet is empty for that server.
        String deleteSql = " delete from FILE_MONITOR_DETAIL where serverId=?" ;
        try {
            jdbcTemplate.update(deleteSql,new Object[]{serverId});
            ToolUpgradeLogger.info(deleteSql+"执行成功");
            return true;
        }catch (Exception e){
            e.printStackTrace();
            ToolUpgradeLogger.info("升级完成后清理该服务升级记录抛出异常:" + e.toString());
            return false;
        }
    }

    /**
     * 插入文件监控明细记录（白名单文件不入库）
     */
    public boolean insertData(FileMonitorDetail detail) {
        try {
            // 单体环境不做properties文件变动的监控
            if(NacosService.isStandAlone()&&detail.getFileName().endsWith(".properties")){
                ToolUpgradeLogger.info("单体环境不做properties文件变动的监控");
                return true;
            }
            boolean whiteListFlag=  WhiteListUtil. whiteListFilter(detail.getServerName(),detail.getFilePath());
            // White-listed paths also return true without writing a row, so true means the call
            // did not fail, not that a record was stored.
            if(whiteListFlag){
                ToolUpgradeLogger.info("白名单文件，不进行文件变动入库:"+detail.getFilePath());
                return true;
            }

            // Values bind positionally to insertSql, so reordering either the column list or this
            // array silently stores values in the wrong columns.
            jdbcTemplate.update(insertSql,new Object[]{detail.getServerId(),
                    detail.getServerName(),
                    detail.getMd5(),
                    detail.getStatus(),
                    detail.getFileName(),
                    detail.getFilePath(),
                    detail.getCompareFlag(),
                    detail.getCheckData(),
                    detail.getBakField1()});
            return true;
        }catch (Exception e){
            e.printStackTrace();
            ToolUpgradeLogger.info("执行插入FILE_MONITOR_DETAIL表脚本出现异常:" + e.toString());
            return false;
        }
    }
}
