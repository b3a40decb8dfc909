/*
 * Converts a Windows E10 migration package into Linux Tomcat deployment archives, then points the
 * Linux services' catalina.sh and server.xml at the current environment's addresses.
 * parsePackToLinux reads the migration uuid from uuidFile.txt and unzips a Linux Tomcat template.
 * It unpacks each Windows webapps archive into the matching template folder, re-zips that folder
 * under the file name stored in migration_server_message, and copies the front-end build.zip
 * aside. getConfigMapByLinux builds comma-joined nginx, E10 and secondev URL lists.
 * fixCatalinaShForMasterService applies those lists through replaceMethod on local services, or
 * through a robot agent endpoint on other machines. modifyWindowsPathToLinux rewrites install and
 * backup paths in emonitor's properties files.
 */
package weaver.monitor.rule.common.ui.systemMigration.services;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.util.DateUtil;
import weaver.monitor.util.FileUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.ZipUtils;

/**
 * Static methods repair addresses and paths, while the instance methods need the JdbcTemplate
 * field for conversion, so parsePackToLinux must be called on an instance.
 */
public class WinParsePackToLinuxService {

     public static Map<String, String> configMapByLinux = null;

    /**
     * The address that the Linux tomcat template's catalina.sh names for nginx, E10 and the
     * second-development service: setting migrationTemplateHost of app/config/param.properties.
     */
    static final String TEMPLATE_HOST = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "migrationTemplateHost"), "127.0.0.1");

    /**
     * Rewrites one service's catalina.sh in place, then its server.xml port, by literal string
     * replacement through NacosBakProperties.replaceFileStr; nowMsgMap is the map built by
     * getConfigMapByLinux. The longer literals /opt/3242/jdk and /opt/3242/e10-server0 are
     * replaced before the bare /opt/3242, because the bare replacement would otherwise also
     * rewrite their prefixes. Each step's flag is only logged, and the method returns true
     * whatever the results.
     */
    public static boolean replaceMethod(String filePath, Map<String, String> nowMsgMap, String port, String serverXmlPath, String serverName) {

        //替换nginx地址
        String nowNginxUrl = nowMsgMap.get("nowNginxUrl");
        //替换E10服务地址
        String e10AddressUrl = nowMsgMap.get("e10AddressUrl");
        // Defaults to empty because getConfigMapByLinux omits this key when no secondev server is
        // registered; the empty value selects the removal branch below.
        String otherAddressUrl = "";
        if (nowMsgMap.containsKey("otherAddressUrl")) {
             otherAddressUrl = nowMsgMap.get("otherAddressUrl");
        }

        SystemMigrationLogger.info("catalinafilePath:" + filePath);
        String jdkPath =PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH,"jdk_dir");
        boolean flag = NacosBakProperties.replaceFileStr(filePath, "/opt/3242/jdk", jdkPath);
        SystemMigrationLogger.info("替换jdk路径为:" + jdkPath + ",结果：" + flag);
        String parentPath = "";
        try {
            // For /data/e10/E10/bin/catalina.sh this walks up through bin and E10 and then takes
            // the parent, giving /data/e10, which replaces /opt/3242/e10-server0. A path with too
            // few levels throws NullPointerException, which is caught here and leaves parentPath
            // empty.
            parentPath = new File(filePath).getParentFile().getParentFile().getParent();
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("获取父级路径异常" + e.toString());
        }

        flag = NacosBakProperties.replaceFileStr(filePath, "/opt/3242/e10-server0", parentPath);
        SystemMigrationLogger.info("替换部署路径为:" + parentPath + ",结果：" + flag);

        // The address values are comma-separated lists built by getConfigMapByLinux and go into
        // catalina.sh unchanged.
        flag = NacosBakProperties.replaceFileStr(filePath, "http://" + TEMPLATE_HOST + ":10600", nowNginxUrl);
        SystemMigrationLogger.info("替换nginx地址为:" + nowNginxUrl + ",结果：" + flag);

        // With no secondev address the whole -Dweaver.remote.discovery.server-addr option is
        // removed, not just its URL, so the option does not end up with an empty value.
        if (otherAddressUrl.length() < 1) {
            SystemMigrationLogger.info("当前环境里，不存在二开服务，需要删除掉E10/bin/catalina.sh中关于二开地址的配置");
            //如果otherAddressUrl为空字符串，说明当前环境没有二开服务，删除掉配置里二开内容
            flag = NacosBakProperties.replaceFileStr(filePath, "-Dweaver.remote.discovery.server-addr=http://" + TEMPLATE_HOST + ":23200", "");
        } else {
            flag = NacosBakProperties.replaceFileStr(filePath, "http://" + TEMPLATE_HOST + ":23200", otherAddressUrl);
        }

        SystemMigrationLogger.info("替换二开地址为:" + otherAddressUrl + ",结果：" + flag);

        flag = NacosBakProperties.replaceFileStr(filePath, "http://" + TEMPLATE_HOST + ":23000", e10AddressUrl);
        SystemMigrationLogger.info("替换E10地址为:" + e10AddressUrl + ",结果：" + flag);

        // Skipped when parentPath is empty or not a directory; for /data/e10 the remaining
        // /opt/3242 occurrences, such as -Duser.home, become /data.
        if (new File(parentPath).isDirectory()) {
            try {
                flag = NacosBakProperties.replaceFileStr(filePath, "/opt/3242", new File(parentPath).getParent());
                SystemMigrationLogger.info("替换-Duser.home=地址为:" + new File(parentPath).getParent() + ",结果：" + flag);
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("获取更父级路径失败" + e.toString());
            }
        }

        //替换端口
        if (serverName.contains("weaver-intunifyauth-backserver")) {
            flag = NacosBakProperties.replaceFileStr(serverXmlPath, "23100", port);
            SystemMigrationLogger.info("替换backserver端口为:" + port + ",结果：" + flag);
        } else if (serverName.contains("secondev")) {
            flag = NacosBakProperties.replaceFileStr(serverXmlPath, "23200", port);
            SystemMigrationLogger.info("替换二开端口为:" + port + ",结果：" + flag);
        } else if (serverName.contains("E10")) {
            flag = NacosBakProperties.replaceFileStr(serverXmlPath, "23000", port);
            SystemMigrationLogger.info("替换E10端口为:" + port + ",结果：" + flag);
        }
        return true;
    }

    /**
     * Acts only on Tomcat platforms, and only when MIGRATION_DIR holds uuidFile.txt naming a uuid
     * folder that contains uuidFileWindowsToLinux.txt; otherwise it logs and returns. Paths are
     * set to the parent of the emonitor root, so a root of /data/emonitor/ gives /data, with
     * jdk_dir /data/jdk.
     */
    public static void modifyWindowsPathToLinux(){
        if (!PlatformConfigHelper.isTomcat()) {
            return;
        }
        //获取uuidfile的目录，按照目录路径去取路径
        if(!new File(ZipFolderService.MIGRATION_DIR + File.separator+"uuidFile.txt").exists()){
            SystemMigrationLogger.info("找不到uuidFile.txt文件");
            return;
        }
        String backPath = new File(EnvCheck.emonitorRootPath).getParent();
        // The uuid in uuidFile.txt names the MIGRATION_DIR subfolder that belongs to the current
        // migration.
        String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator+"uuidFile.txt");
        String windowsToLinuxFile = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "uuidFileWindowsToLinux.txt";
        if (new File(windowsToLinuxFile).exists() && new File(windowsToLinuxFile).isFile()) {
           //是在linux环境上迁移的，不应该有serverDeploy.properties
            String backupProPath = EnvCheck.emonitorRootPath + "app" + File.separator + "config" + File.separator + "emonitor-backup.properties";
            String packInstallPro = EnvCheck.emonitorRootPath + "package" + File.separator + "config" + File.separator + "install.properties";
            String serverDepPath = EnvCheck.emonitorRootPath + "package" + File.separator + "config" + File.separator + "serverDeploy.properties";
            if (new File(serverDepPath).exists() && new File(serverDepPath).isFile()) {
                new File(serverDepPath).delete();
            }
          if (new File(backupProPath).exists()) {
              Properties backupPro = PropUtil.getProperties(new File(backupProPath));
              backupPro.setProperty("backup.path", backPath);
              PropUtil.putSafeObjectProperties(backupProPath, new HashMap<>(backupPro));
            }
          if (new File(packInstallPro).exists()) {
              Properties installProp = PropUtil.getProperties(new File(packInstallPro));
              installProp.setProperty("e10_install_path", backPath);
              installProp.setProperty("nfsPath", backPath);
              installProp.setProperty("jdk_dir", backPath + File.separator + "jdk");
              PropUtil.putSafeObjectProperties(packInstallPro, new HashMap<>(installProp));
            }
        } else {
            SystemMigrationLogger.info("找不到" + windowsToLinuxFile);
        }

    }


    /**
     * 获取当前环境的地址信息，并修复依赖地址数据
     */
    public static String fixCatalinaShForMasterService() {
        //获取服务的nginx数据、E10数据、二开数据
        Map<String, String> nowAddressMap =getConfigMapByLinux();
        // getConfigMapByLinux returns either null or a map holding at least e10AddressUrl and
        // nowNginxUrl, so this size test passes exactly when it returned a map.
        if (null != nowAddressMap && nowAddressMap.size() >= 2) {

            // Servers are selected here by type E10_MICRO, while the address lists come from
            // lookups by server name.
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_MICRO");
            if (null != infoList && infoList.size() >= 1) {
                String message = "";
                for (ServerInfo serverInfo : infoList) {

                    if ("0".equals(serverInfo.getEnable()) ){
                    // enable==0 -->基础数据异常,记录日志,跳过该服务
                    SystemMigrationLogger.info("enbale为0，基础数据异常:"+serverInfo.getId());
                    continue;
                    }
                    //获取工程安装路径，获取服务运行端口，既修改catalina.sh又修改server.xml
                    String installPath = serverInfo.getInstallPath();
                    String serverPort = serverInfo.getServerport();
                    String catalinaSh = installPath + File.separator + "bin" + File.separator + "catalina.sh";
                    String serverXml = installPath + File.separator + "conf" + File.separator + "server.xml";
                    // A machine id equal to this fixed literal has its files edited directly
                    // through replaceMethod; any other machine gets the same data over HTTP. A
                    // missing catalina.sh or server.xml on the local path returns at once with
                    // that path, so servers later in the list are not processed.
                    if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(serverInfo.getMachineInfo().getId())) {
                        //所在主机为当前主机
                        if (new File(catalinaSh).exists() && new File(catalinaSh).isFile()) {
                            if (new File(serverXml).exists() && new File(serverXml).isFile()) {
                                replaceMethod(catalinaSh, nowAddressMap, serverPort, serverXml, serverInfo.getServerName());
                            } else {
                                return serverXml + "文件不存在，请联系管理员排查";
                            }
                        } else {
                            return catalinaSh + "文件不存在，请联系管理员排查";
                        }
                    } else {
                        //如果是中控或其他环境在各个节点执行
                        Map<String,Object> map = new HashMap<>();
                        map.put("e10AddressUrl",nowAddressMap.get("e10AddressUrl"));
                        map.put("nowNginxUrl",nowAddressMap.get("nowNginxUrl"));
                        if (nowAddressMap.containsKey("otherAddressUrl")) {
                            map.put("otherAddressUrl", nowAddressMap.get("otherAddressUrl"));
                        } else {
                            map.put("otherAddressUrl", "");
                        }

                        map.put("catalinaSh",catalinaSh);
                        map.put("serverXml",serverXml);
                        map.put("serverPort",serverPort);
                        map.put("serverName",serverInfo.getServerName());
                        map.put("serverName",serverInfo.getServerName());
                        String jdkPath =PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH,"jdk_dir");
                        map.put("jdkPath",jdkPath);
                        String respon = HttpClient.doPostSecurity("fixCatalinaShForRobotService", "e-monitor-robot-e10",
                                 serverInfo.getMachineInfo().getIp(), map, 6 * 60 * 60 * 1000,15000);

                        // Only a JSON body whose status field is the string 1 counts as success.
                        // Each failure appends text naming the server to message, which is then
                        // returned instead of the completion text, so the caller sees every failed
                        // node.
                        JSONObject jsonObject = JSON.parseObject(respon);
                        if (null!=jsonObject && null!= jsonObject.getString("status") && "1".equals(jsonObject.getString("status"))){
                            SystemMigrationLogger.info("调用代理节点修改catlina.sh和server.xml配置成功");
                        }else{
                            SystemMigrationLogger.info("调用代理节点修改catlina.sh和server.xml配置失败");
                           message +="调用代理节点修改catlina.sh失败，"+serverInfo.getIpPortServerName();
                        }


                    }
                }
                if (message.length()>1) {
                    return message;
                }
                return "windows迁移linux修复catalina.sh配置完成";
            } else {
                SystemMigrationLogger.info("server_info中无E10_MICRO数据，请联系管理员排查");
                return "server_info中无E10_MICRO数据，请联系管理员排查";
            }
        } else {

            SystemMigrationLogger.info("获取不到服务基础数据中的e10AddressUrl，otherAddressUrl信息");
        }
        return "基础数据异常，获取不到业务服务信息，请联系管理员排查";
    }

    public static Map<String, String> getConfigMapByLinux() {

        List<ServerInfo> e10ServerList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("E10");
        List<ServerInfo> nginxList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
        List<ServerInfo> secondevServerList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-secondev-service");

        String e10AddressUrl = "";

        String otherAddressUrl = "";

        String nowNginxUrl = "";

        if (null != e10ServerList && e10ServerList.size() > 0) {
            for (ServerInfo info : e10ServerList) {
                String url = "http://" + info.getMachineInfo().getIp() + ":" + info.getServerport();
                // A comma is added only after the first entry, so the list never starts with a
                // separator.
                e10AddressUrl = (e10AddressUrl.isEmpty() ? "" : e10AddressUrl + ",") + url;
            }
        } else {
            SystemMigrationLogger.info("getServerInfosByServerName找不到E10数据");
        }

        if (null != secondevServerList && secondevServerList.size() > 0) {
            for (ServerInfo info : secondevServerList) {

                String url = "http://" + info.getMachineInfo().getIp() + ":" + info.getServerport();
                otherAddressUrl = (otherAddressUrl.isEmpty() ? "" : otherAddressUrl + ",") + url;
            }
        } else {
            SystemMigrationLogger.info("getServerInfosByServerName找不到secondev数据");
        }

        if (null != nginxList && nginxList.size() > 0) {
            for (ServerInfo info : nginxList) {

                String url ="http://" + info.getMachineInfo().getIp() + ":" + info.getServerport();
                nowNginxUrl = (nowNginxUrl.isEmpty() ? "" : nowNginxUrl + ",") + url;
            }
        } else {

            SystemMigrationLogger.info("getServerInfosByServerName找不到nginx数据");

        }



        Map<String,String> res=new HashMap<>();
        // length() > 1 holds whenever at least one address was appended, since a single entry is
        // already longer than one character.
        if (e10AddressUrl.length() > 1) {
            res.put("e10AddressUrl",e10AddressUrl);
            if (otherAddressUrl.length() > 1) {
                res.put("otherAddressUrl", otherAddressUrl);
            }
            if (nowNginxUrl.length() > 1) {
                res.put("nowNginxUrl", nowNginxUrl);
                // res already holds at least two entries at this point, so the null branch is not
                // taken.
                if (res.size()>0){return res;} else { return null;}
            } else {
                SystemMigrationLogger.info("没有nginx服务信息是异常情况");
                return  null;
            }

        } else {
            SystemMigrationLogger.info("没有E10服务信息是异常情况");
            return  null;
        }


    }



    //解压之后执行接口前，需要先去移动前端压缩包到项目中进行部署
    public  boolean  parsePackToLinux(MigrationWsUtil wsUtil) {

        // Runs the conversion for the uuid in uuidFile.txt, whose folder must exist and be
        // non-empty. The folder listing is taken once before conversion, so archives that
        // extracted writes into the same folder are not revisited by the loop. Progress goes
        // through wsUtil, with 0 sent alongside success texts and 1 alongside failure texts.
        String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
        String dirPath = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid;

        if (new File(dirPath).exists() && new File(dirPath).isDirectory()) {
        } else {
            System.out.println("目录不存在" + dirPath);
            wsUtil.sendWsMessage(dirPath + "目录不存在" + dirPath, 1);
            return false;
        }

        File[] files = new File(dirPath).listFiles();
        if (null != files && files.length != 0) {

        } else {
            System.out.println("目录下没有文件" + dirPath);
            wsUtil.sendWsMessage(dirPath + "目录下没有文件" + dirPath, 1);
            return false;
        }
        // The template archive is unzipped into MIGRATION_DIR to give the WindowsParseLinuxTomcat
        // folder that extracted unpacks into, so this has to run before the loop. An existing
        // folder is first renamed with a yyyyMMddHHmmss suffix, so the unzip starts from a fresh
        // copy rather than merging with an earlier run.
        String unzipShell = "unzip " + ZipFolderService.MIGRATION_DIR + File.separator + "WindowsParseLinuxTomcat.zip" + "  -d " + ZipFolderService.MIGRATION_DIR;
        String parseFilePath = ZipFolderService.MIGRATION_DIR+File.separator+"WindowsParseLinuxTomcat";
        if (new File(parseFilePath).exists() && new File(parseFilePath).isDirectory()) {
            String date = DateUtil.formateDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
            new File(parseFilePath).renameTo(new File(parseFilePath+"_"+date));
            SystemMigrationLogger.info("已存在WindowsParseLinuxTomcat，重命名为："+parseFilePath+"_"+date);
            SystemMigrationLogger.info("执行Linux解压命令" + unzipShell);
            UtilShell.getInstance();
            UtilShell.doLinuxShellByJava(unzipShell, 0L, null, null);
        } else {
            UtilShell.getInstance();
            UtilShell.doLinuxShellByJava(unzipShell, 0L, null, null);
        }

        for (File file : files) {

            String fileName = file.getName();
            // A failed front-end copy aborts the whole conversion, while a failed server
            // conversion below is only reported and the loop goes on.
            if (fileName.contains("build.zip")) {
                boolean flag = moveE10frontToBuild(ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid);
                SystemMigrationLogger.info("移动前端包到linux环境上ecology/project下结果:" + flag);
                if (!flag) {
                    SystemMigrationLogger.info("移动前端包到linux环境上ecology/project下失败");
                    return false;
                }
            }
            // Each webapps archive is matched by a name fragment to the server name used in
            // migration_server_message; a file whose name matches several fragments is converted
            // once per match.
            if(fileName.contains("E10_webapps")){

                if (extracted(migration_uuid, file, "E10")) {
                    wsUtil.sendWsMessage("E10部署包转化成功", 0);
                } else {
                    wsUtil.sendWsMessage("E10部署包转化失败", 1);
                }



            }
            if(fileName.contains("secondev")){
                if (extracted(migration_uuid, file, "weaver-secondev-service")) {
                    wsUtil.sendWsMessage("weaver-secondev-service部署包转化成功", 0);
                } else {
                    wsUtil.sendWsMessage("weaver-secondev-service部署包转化失败", 1);
                }


            }
            if(fileName.contains("backserver")){
                if (extracted(migration_uuid, file, "weaver-intunifyauth-backserver")) {
                    wsUtil.sendWsMessage("weaver-intunifyauth-backserver-service部署包转化成功", 0);
                } else {
                    wsUtil.sendWsMessage("weaver-intunifyauth-backserver-service部署包转化失败", 1);
                }

            }
        }

        SystemMigrationLogger.info("开始检测转化是否都完成，能找到所有的sourcefilename即为正确");
        // The final check tests existence only. Each non-deleted sourcefilename row for this uuid
        // must name a file in the uuid folder, and the first missing one ends the check with
        // false. Having no rows at all is also a failure.
        String queryForSourceFileNameSql = "SELECT  sourcefilename     FROM migration_server_message where deleted =0 and migration_uuid =?";
        List<Map<String, Object>> sourceFileNameList = jdbcTemplate.queryForList(queryForSourceFileNameSql, new Object[]{migration_uuid});
        if (null != sourceFileNameList && sourceFileNameList.size() > 0) {
            for (Map<String, Object> map : sourceFileNameList) {
                String sourceFileName = map.get("sourcefilename").toString();
                File file = new File(ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + sourceFileName);
                if (!file.exists()) {
                    SystemMigrationLogger.info("转化"+sourceFileName+"失败，没有找到对应的文件");
                    wsUtil.sendWsMessage("转化"+sourceFileName+"失败，没有找到对应的文件", 1);
                    return false;
                }
            }
            wsUtil.sendWsMessage("转化全部成功", 0);
            return true;

        } else {
            wsUtil.sendWsMessage("migration_server_message表里没有找到源文件名", 1);
            SystemMigrationLogger.info("migration_server_message表里没有找到源文件名");
            return false;

        }

    }

    /**
     * Converts one Windows webapps archive into the Linux archive named by the first
     * sourcefilename row for this uuid and server. A server with no row returns true, so it counts
     * as having nothing to convert rather than as a failure.
     */
    private  boolean extracted(String migration_uuid, File file,String serverName) {
        String queryForSourceFileNameSql = "SELECT  sourcefilename     FROM migration_server_message where deleted =0 and migration_uuid =? and servername =?";
        //查询压缩包的名称
        List<Map<String, Object>> sourceFileNameList = jdbcTemplate.queryForList(queryForSourceFileNameSql, new Object[]{migration_uuid,serverName});
        if (null != sourceFileNameList && sourceFileNameList.size() > 0) {
            String sourceFileName = sourceFileNameList.get(0).get("sourcefilename").toString();
            SystemMigrationLogger.info("找到"+serverName+"的源文件名" + sourceFileName + "开始将文件进行压缩行程新的linux环境下tomcat迁移文件");

            String zipFilePath = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + sourceFileName;
            // A target file longer than one byte is taken as already converted, so reruns skip it
            // instead of unpacking and zipping again.
            if (new File(zipFilePath).exists() && new File(zipFilePath).isFile() && new File(zipFilePath).length()>1L) {
                SystemMigrationLogger.info("已经存在该文件，不进行重复压缩动作"+zipFilePath);
                return true;
            }

            String parseFilePath = ZipFolderService.MIGRATION_DIR + File.separator + "WindowsParseLinuxTomcat";
            String e10LinuxPath = parseFilePath + File.separator + serverName;
            // The backserver template folder has a -service suffix that the server name lacks;
            // zipForLinuxMigration uses the same folder name.
            if (serverName.contains("backserver")) {
                e10LinuxPath = parseFilePath + File.separator + "weaver-intunifyauth-backserver-service";
            }
            // The Windows webapps content is written into this service's folder inside the
            // unzipped template, and that folder is then zipped to the target path.
            ZipUtils.unpack(file, new File(e10LinuxPath));
            SystemMigrationLogger.info("完成解压"+serverName+"_webapps到linux环境下" + e10LinuxPath);
            boolean flag = zipForLinuxMigration(e10LinuxPath, zipFilePath, serverName,parseFilePath);
            SystemMigrationLogger.info("压缩"+serverName+"_webapps到linux环境下" + zipFilePath + "结果:" + flag);
            if (!flag) {
                SystemMigrationLogger.info("压缩"+serverName+"_webapps到linux环境下" + zipFilePath + "失败");
                return false;
            }
            SystemMigrationLogger.info("转化"+serverName+"_webapps到linux环境下tomcat迁移文件成功" + zipFilePath);
            return true;
        } else {
            SystemMigrationLogger.info("migration_server_message表里没有找到"+serverName+"的源文件名");
            return true;
        }
    }


    /**
     * Zips the service folder by running cd dirPath && zip -r target folder, so entry paths start
     * at the folder name, for example weaver-secondev-service/... The shell call's result is not
     * read, and true is returned once it returns. The Java fallback below runs only if the shell
     * call throws, and it builds the same layout by rooting entries at sourceFolder's own name.
     */
    public  boolean zipForLinuxMigration(String sourceFolder, String zipFilePath,String serverName,String dirPath ) {

        try {
            String zipShellCmd = "cd "+ dirPath + " && zip  -r " + zipFilePath+" ";
            if (serverName.contains("intunifyauth")) {
                zipShellCmd= zipShellCmd+"weaver-intunifyauth-backserver-service";
            }else{
                zipShellCmd =zipShellCmd+serverName;
            }
            SystemMigrationLogger.info(dirPath+"目录下执行linux压缩命令" + zipShellCmd);
            UtilShell.getInstance();
            UtilShell.doLinuxShellByJava(zipShellCmd,0L,null,null);
            return true;

        }catch (Exception e){

            e.printStackTrace();

        }
        SystemMigrationLogger.info("使用zip压缩文件失败，开始走java代码解压");
        File sourceFile = new File(sourceFolder);
        if (!sourceFile.exists() || !sourceFile.isDirectory()) {
            SystemMigrationLogger.info("压缩源文件不存在" + sourceFolder);
            return false;
        }
        FileOutputStream fos = null;
        ZipOutputStream zos = null;

        // Closing zos writes the ZIP central directory and also closes fos. The finally block
        // closes zos if it is still open, or otherwise fos, which covers a failure before zos was
        // created.
        try {
            fos = new FileOutputStream(zipFilePath);
            zos = new ZipOutputStream(fos);
            compressFolder(sourceFile, sourceFile.getName(), zos);
            // 关闭流以写入zip目录信息
            zos.close();
            zos = null;
            return true;
        } catch (Exception e1) {
            e1.printStackTrace();
            SystemMigrationLogger.info(sourceFolder + "压缩文件出现异常" + e1.getMessage());
            return false;
        } finally {
            try {
                if (zos != null) {
                    zos.close();
                } else if (fos != null) {
                    fos.close();
                }
            } catch (IOException ignored) {
            }
        }


    }

    /**
     * Looked up from the Spring context when an instance is created, since field initialisers run
     * before any constructor body whatever their position in the class; the static methods cannot
     * reach it.
     */
    private JdbcTemplate jdbcTemplate= (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);



    /**
     * Copies the first file in the migration folder whose name contains e10-front, or is exactly
     * build.zip, to ecology/project/build.zip under the emonitor root, creating the folders as
     * needed, and returns the copy result. Which candidate wins when there are several depends on
     * listFiles order, which is not specified. With no candidate, or a folder that cannot be
     * listed, it returns false.
     */
    public  boolean moveE10frontToBuild(String migrationPath) {

        boolean flag = false;
        File[] files = new File(migrationPath).listFiles();
        if (null != files && files.length > 0) {

            for (File fi : files) {
                if (fi.getName().contains("e10-front")) {


                    String dir = EnvCheck.emonitorRootPath +File.separator+"ecology";
                    String projectPath = dir+File.separator+"project";
                    if (!new File(dir).exists() || !new File(dir).isDirectory()) {
                        new File(dir).mkdirs();
                        new File(projectPath).mkdirs();
                    }
                    if (!new File(projectPath).exists() || !new File(projectPath).isDirectory()) {
                        new File(projectPath).mkdirs();
                    }
                    flag = FileUtil.copyFileUsingFileChannels(fi.getAbsolutePath(), projectPath + File.separator + "build.zip");
                    SystemMigrationLogger.info("拷贝前端包到技强容器路径下ecology/project下结果:" + flag);
                    return  flag;
                } else if (fi.getName().equals("build.zip")) {
                    String dir = EnvCheck.emonitorRootPath +File.separator+"ecology";
                    String projectPath = dir+File.separator+"project";
                    if (!new File(dir).exists() || !new File(dir).isDirectory()) {
                        new File(dir).mkdirs();
                        new File(projectPath).mkdirs();
                    }
                    if (!new File(projectPath).exists() || !new File(projectPath).isDirectory()) {
                        new File(projectPath).mkdirs();
                    }
                    flag = FileUtil.copyFileUsingFileChannels(fi.getAbsolutePath(), projectPath + File.separator + "build.zip");
                    SystemMigrationLogger.info("拷贝前端包到技强容器路径下ecology/project下结果:" + flag);
                    return  flag;
                }
            }
        }
        return flag;
    }

    /**
     * 压缩文件夹
     *
     * @param folder           要压缩的文件夹
     * @param folderName       要压缩的文件夹根目录名字
     * @param zos              Zip流
     * @throws IOException 可能抛出IOException
     */
    public  void compressFolder(File folder, String folderName, ZipOutputStream zos) throws IOException {
        //判断是文件还是文件夹
        if (folder.isFile()) {
            // A plain file becomes a single entry named folderName, copied in 1024-byte chunks
            // until read returns -1.
            FileInputStream fis = new FileInputStream(folder);
            ZipEntry zipEntry = new ZipEntry(folderName);
            zos.putNextEntry(zipEntry);
            byte[] bytes = new byte[1024];
            int length;
            while ((length = fis.read(bytes)) >= 0) {
                zos.write(bytes, 0, length);
            }
            zos.closeEntry();
            fis.close();
        } else {
            // In a directory, files whose names contain PreMigrate.tar.gz, .bin, .dump or hprof
            // are skipped by substring match, so app.bin.bak is skipped too. Subdirectories are
            // recursed with the path extended by /name, and empty directories get no entry of
            // their own. Entry names use / on every platform, as the ZIP format expects.
            File[] files = folder.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file.isFile() && !file.getName().contains("PreMigrate.tar.gz")&&!file.getName().contains(".bin")&&!file.getName().contains(".dump")&&!file.getName().contains("hprof")) {
                        try {
                            FileInputStream fis = new FileInputStream(file);
                            ZipEntry zipEntry = new ZipEntry(folderName + "/" + file.getName());
                            zos.putNextEntry(zipEntry);
                            byte[] bytes = new byte[1024];
                            int length;
                            while ((length = fis.read(bytes)) >= 0) {
                                zos.write(bytes, 0, length);
                            }
                            zos.closeEntry();
                            fis.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            SystemMigrationLogger.info("压缩该文件时出现异常:" + file.getAbsolutePath() + "//e.msg:" + e.toString());
                        }

                    } else if (file.isDirectory()) {
                        compressFolder(file, folderName + "/" + file.getName(), zos);
                    }
                }
            }
        }
    }




}
