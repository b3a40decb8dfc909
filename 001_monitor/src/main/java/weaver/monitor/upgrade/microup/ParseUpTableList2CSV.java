/*
 * Builds a downloadable upgrade manifest zip for an upgrade task, using only the task's first
 * upgrade package. generateUpManifest calls generateUpTableCsv and then generateUpServerInfoList.
 * The first writes a CSV of database and table pairs from the package's table-change JSON. The
 * second writes a pretty-printed JSON list of the monitor node and each upgrade process's server,
 * path, IP and database. Each generator returns a JSONObject carrying status and fullpath, and the
 * files of those with status 1 are zipped into the web app's download folder. All three outputs
 * are deleted and recreated on each run, so repeated runs for the same package overwrite earlier
 * files.
 */
package weaver.monitor.upgrade.microup;

import cn.hutool.core.text.csv.CsvUtil;
import cn.hutool.core.text.csv.CsvWriter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.util.Util;

public class ParseUpTableList2CSV {
    private static UpgradeLogger uplogger = new UpgradeLogger();
    private static Logger logger = LogManager.getLogger(ParseUpTableList2CSV.class);

    /**
     * Fails early when the task is null, when the OPEN_DOWNLOAD_UP_TABLE_LIST setting (default
     * "0") is not "1", or when the task has no package. A failing generator does not abort the
     * manifest; its file is simply left out, and the call fails only when neither generator
     * contributed a file.
     */
    public static JSONObject generateUpManifest(UpTask upTask) {
        ArrayList<File> filesToAdd = new ArrayList<>();
        if (upTask == null) {
            return UpHelper.failed("升级任务为空，无法解析升级包中的升级包sql脚本涉及表清单文件");
        }

        if (!"1".equals(UpSettingEnum.OPEN_DOWNLOAD_UP_TABLE_LIST.getPropVal("0"))) {
            return UpHelper.failed("无需解析升级清单。");
        }
        List<UpPackageFile> packages = upTask.getUpgradePackages();
        if (packages == null || packages.isEmpty()) {
            return UpHelper.failed("未找到升级包");
        }
        UpPackageFile upg = packages.get(0);
        JSONObject jsonResult = generateUpTableCsv(upTask);
        uplogger.info("获取升级清单generateUpTableCsv："+jsonResult.toJSONString());
        if(jsonResult.getIntValue("status")==1){
            String fullPath = jsonResult.getString("fullpath");
            // The path is added only if it names an existing regular file, so a success result
            // whose file is missing is skipped instead of breaking the zip step.
            addIfExists(filesToAdd, fullPath);
        }
        JSONObject jsonUpServerListResult = generateUpServerInfoList(upTask);
        uplogger.info("获取升级清单generateUpServerInfoList："+jsonUpServerListResult.toJSONString());
        if(jsonUpServerListResult.getIntValue("status")==1){
            String fullPath = jsonUpServerListResult.getString("fullpath");
            addIfExists(filesToAdd, fullPath);
        }

        if (Util.isEmpty(filesToAdd)) {
            return UpHelper.failed("获取升级清单失败");
        }
        // Every ".wes" in the package file name is removed, so "pkg.wes" yields "pkg_升级清单.zip" in
        // the download folder under the web app root.
        String downloadFileName = upg.getPgFileName().replace(".wes", "") + "_升级清单.zip";
        String downloadFilePath = RuntimeUtil.getWebAppRootPath() + File.separator + "download" + File.separator + downloadFileName;
        Path zipFilePath = Paths.get(downloadFilePath);

        // An existing zip is deleted first so the archive holds only this run's files instead of
        // extending an earlier archive; a failed delete is only printed and zipping still
        // proceeds.
        try{
            if (Files.exists(zipFilePath)) {
                Files.delete(zipFilePath);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        ZipFile zipFile = new ZipFile(zipFilePath.toFile());
        try {
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionLevel(CompressionLevel.NORMAL);
            parameters.setCompressionMethod(CompressionMethod.DEFLATE);
            zipFile.addFiles(filesToAdd, parameters);
            JSONObject result = UpHelper.successed("已解析升级包生成升级清单文件，请下载！");
            result.put("filename", downloadFileName);
            result.put("fullpath", downloadFilePath);
            return result;
        } catch (ZipException e) {
            logger.error("升级清单文件错误！", e);
            return UpHelper.failed("升级清单文件发生错误！");
        }
    }

    /**
     * Reads the first serviceTableChange- file of the unpacked first package and groups its table
     * names by database, writing one CSV row per database and table pair. Any exception inside the
     * try, including a malformed JSON entry, is logged with the task id and returned as a failed
     * result.
     */
    public static JSONObject generateUpTableCsv(UpTask upTask) {
        if (upTask == null) {
            return UpHelper.failed("升级任务为空，无法解析升级包中的升级包sql脚本涉及表清单文件");
        }
        String taskId = upTask.getTaskId();
        JSONObject result = null;
        try {
            List<UpPackageFile> packages = upTask.getUpgradePackages();
            if (packages == null || packages.isEmpty()) {
                return UpHelper.failed("未找到升级包");
            }
            UpPackageFile upg = packages.get(0);
            // The path is built by plain concatenation, so unzipVersionTempPath must already end
            // with a separator; "ecology_" plus the package code names the unpacked package
            // folder.
            String searchPath = GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode() + "/public/other/tableChange/";
            List<String> upTablesList = UpFileUtil.getAllFilePath(searchPath, "serviceTableChange-");
            if (upTablesList == null || upTablesList.isEmpty()) {
                return UpHelper.failed("本次升级包中未检测到有升级包sql脚本涉及表清单文件，不做解析");
            }
            // Only the first matching file is read, even when several serviceTableChange- files
            // are present.
            String filePath = upTablesList.get(0);
            String content = FileUtils.readFileToString(new File(filePath), StandardCharsets.UTF_8);
            // Each element is expected to carry serviceName, sqlFolder and a tableNames array; a
            // missing tableNames makes the later toJavaList call throw into the outer catch.
            JSONArray jsonArray = JSONObject.parseArray(content);
            // Maps a project name to its main database across the task's processes; when several
            // processes share a project name, the last one iterated wins.
            Map<String, String> server2dbname = new HashMap<>();
            for (UpProcess upProcess : upTask.getUpProcessMap().values()) {
                UpServerInfo serverInfo = upProcess.getUpServerInfo();
                if (serverInfo != null) {
                    server2dbname.put(serverInfo.getProjectName(), serverInfo.getMainDb());
                }
            }
            String eteams = DBUtil.getFinalDB("eteams");
            Set<String> defaultTables = new HashSet<>(Arrays.asList("up_sqlfileloginfo", "up_ecologyuplist", "up_microserviceversion"));
            Map<String, Set<String>> csvData = new HashMap<>();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                String serviceName = json.getString("serviceName");
                String sqlFolder = json.getString("sqlFolder");
                JSONArray tableNames = json.getJSONArray("tableNames");
                String dbName = server2dbname.get(serviceName);
                // Rows from the commondb or languagepack folders always go to the resolved eteams
                // database; any other row whose service has no mapped database is dropped.
                if ("commondb".equals(sqlFolder) || "languagepack".equals(sqlFolder)) {
                    dbName = eteams;
                }
                if (dbName != null) {
                    Set<String> tableSet = csvData.computeIfAbsent(dbName, k -> new HashSet<>());
                    // The first time a database appears it is seeded with the three up_ tables, so
                    // each listed database includes them. Sets collapse duplicates: db1 with
                    // tables [t1, up_sqlfileloginfo] yields up_sqlfileloginfo, up_ecologyuplist,
                    // up_microserviceversion and t1.
                    if (tableSet.isEmpty()) {
                        tableSet.addAll(defaultTables);
                    }
                    tableSet.addAll(tableNames.toJavaList(String.class));
                }
            }
            String upTablesCsvName = upg.getPgFileName().replace(".wes", "") + "_upTableList.csv";
            String upTablesCsvNamePath = GCONSTUClient.upManifestPath + upTablesCsvName;
            final File file = new File(upTablesCsvNamePath);
            // A stale CSV is removed before writing; if it cannot be deleted the method fails
            // instead of leaving old rows in place.
            if (file.exists()) {
                if (!file.delete()) {
                    return UpHelper.failed("无法删除已存在的CSV文件：" + upTablesCsvNamePath);
                }
            }
            if (!file.exists()) {
                try {
                    UpFileUtil.createNewFile(file);
                } catch (Exception e) {
                    e.printStackTrace();
                    return UpHelper.failed("创建升级包sql脚本涉及表清单CSV文件出现异常！" + e.getMessage());
                }
            }
            try (CsvWriter writer = CsvUtil.getWriter(file.getAbsolutePath(), StandardCharsets.UTF_8)) {
                String[] columnNames = {"\ufeff库名", "表名（up_开头的表如果不存在可忽略）"};
                writer.write(new String[][]{columnNames});
                for (Map.Entry<String, Set<String>> entry : csvData.entrySet()) {
                    String dbName = entry.getKey();
                    for (String tableName : entry.getValue()) {
                        writer.write(new String[][]{{dbName, tableName}});
                    }
                }
            } catch (Exception e) {
                return UpHelper.failed("写入CSV文件异常：" + e.getMessage());
            }
            result = UpHelper.successed("已生成升级包sql脚本涉及表清单文件，请下载！");
            result.put("fullpath", upTablesCsvNamePath);
            return result;
        } catch (Exception e) {
            uplogger.info("解析升级包表清单失败，任务ID: " + taskId + ", 异常原因: " + e);
            return UpHelper.failed("解析失败：" + e.getMessage());
        }
    }

     /**
      * Writes a JSON list of the servers taking part in the upgrade, starting with the monitor
      * main node and followed by one entry per upgrade process, to the manifest folder.
      */
     public static JSONObject generateUpServerInfoList(UpTask upTask) {
        if (upTask == null) {
            return UpHelper.failed("升级任务为空，无法解析升级包中的升级包sql脚本涉及表清单文件");
        }
        new UpDBUtils();

        String taskId = upTask.getTaskId();
        JSONObject result = null;
        try {
            List<UpPackageFile> packages = upTask.getUpgradePackages();
            if (packages == null || packages.isEmpty()) {
                return UpHelper.failed("未找到升级包");
            }
            UpPackageFile upg = packages.get(0);
            JSONArray resultList = new JSONArray();

            // The monitor node is always the first entry. Its database key is 对应数据库 and points to
            // the datasource XML under the monitor root, while process entries use 对应数据库名.
            JSONObject monitorMainNode = new JSONObject();
            monitorMainNode.put("serverId", "monitor");
            monitorMainNode.put("服务名", "运维平台主节点");
            monitorMainNode.put("服务所在路径", GCONSTUClient.emonitorRootPath);
            monitorMainNode.put("服务器ip", MachineInfoManager.getInstance().getLocalMachine().getIp());
            monitorMainNode.put("对应数据库", "运维平台数据库配置信息参考：" + GCONSTUClient.emonitorRootPath + "app/WEB-INF/classes/spring/core-datasource.xml");
            resultList.add(monitorMainNode);

            List<UpProcess> upProcessList = new ArrayList<>(upTask.getUpProcessMap().values());
            for (UpProcess upProcess : upProcessList) {
                JSONObject json = new JSONObject();
                UpServerInfo usi = upProcess.getUpServerInfo();
                // Each process is handled in its own try, so a process with null server or machine
                // info throws, is logged and is skipped while the others are still listed.
                try {
                    json.put("serverId", usi.getServerId());
                    json.put("服务名", usi.getServerName());
                    json.put("服务所在路径", usi.getInstallPath());
                    json.put("服务器ip", usi.getMachineInfo().getIp());

                    String mainDb = usi.getMainDb();
                    if(Util.isBlank(mainDb)){
                        json.put("对应数据库名", "该服务不连接数据库");
                    }else {
                        json.put("对应数据库名",mainDb);
                        // The URL comes from the Nacos database configuration looked up by
                        // serverId, and is fetched only for services whose main database is not
                        // blank.
                        Map<String, String> dbparamsMap = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("serverId", usi.getServerId()));
                        json.put("数据库Url", dbparamsMap.get("url"));

                    }
                    resultList.add(json);
                } catch (Exception e) {
                    e.printStackTrace();
                    uplogger.info("获取服务"+(usi == null ? "" : usi.getMainInfoMsg())+"升级清单信息异常"+e.getMessage() );
                }
            }
            String upServerListName = upg.getPgFileName().replace(".wes", "") + "_upServerList.json";
            String upServerListNamePath = GCONSTUClient.upManifestPath + upServerListName;
            final File file = new File(upServerListNamePath);
            // As with the CSV, an undeletable old file fails the call so a stale list is never
            // returned as current.
            if (file.exists() && !file.delete()) {
                return UpHelper.failed("无法删除已存在的升级服务清单文件：" + upServerListNamePath);
            }
            if (!file.exists()) {
                try {
                    UpFileUtil.createNewFile(file);
                } catch (Exception e) {
                    e.printStackTrace();
                    return UpHelper.failed("创建升级服务清单文件出现异常！" + e.getMessage());
                }
            }
            if(resultList.size()>0){
                try {
                    // The true flag pretty-prints the JSON so the downloaded list is readable by
                    // hand.
                    String resultString = JSON.toJSONString(resultList, true);

                    FileUtils.write(file, resultString, "UTF-8");
                } catch (IOException e) {
                    logger.error("", e);
                    return UpHelper.failed("获取升级服务清单文件出现出现异常:"+e.getMessage());
                }
            }

            result = UpHelper.successed("已生成升级服务清单文件，请下载！");
            result.put("fullpath", upServerListNamePath);
            return result;
        } catch (Exception e) {
            uplogger.info("生成升级服务清单文件失败，任务ID: " + taskId + ", 异常原因: " + e);
            return UpHelper.failed("生成升级服务清单文件失败："+e.getMessage());
        }
    }


    /**
     * Ignores paths that are missing or that name a directory, so only real files reach the zip.
     */
    private static void addIfExists(List<File> filesToAdd, String path) {
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            filesToAdd.add(file);
        }
    }
    /**
     * Non-static inner class grouping a database name, its URL and its table names; because it is
     * not static, an instance needs an enclosing ParseUpTableList2CSV instance.
     */
    class DBInfo {
        private String dbName;     // 数据库名称
        private String dbUrl;      // 数据库连接地址
        private List<String> tableNames; // 表名集合

        public DBInfo(String dbName, String dbUrl, List<String> tableNames) {
            this.dbName = dbName;
            this.dbUrl = dbUrl;
            this.tableNames = tableNames;
        }
    }
}
