/*
 * Prepares the host once at startup, after the platformConfigHelper bean exists. The init method
 * runs these steps in order: turns on fastjson's safe mode, then, on non-XC platforms, makes sure
 * cmd/restartStatus.sh exists and registers it as an @reboot entry in /etc/crontab. When the
 * "restart" setting is "1" it runs one-time upgrade cleanup and sets it back to "0". It then
 * handles the front-end template and pending zips of the master node, regenerates the self-upgrade
 * script and installs MySecurityManager. On the first start only, it creates a machine key and
 * records it in configChangeTime.
 */
package weaver.monitor.core;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.parser.ParserConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.DependsOn;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.model.BaseException;
import weaver.monitor.monitor.common.TimeUtil;
import weaver.monitor.rule.common.service.MonitorSecondPathCoreService;
import weaver.monitor.rule.common.util.MonitorUpgradeUtils;
import weaver.monitor.security.MySecurityManager;
import weaver.monitor.security.RSAUtil;
import weaver.monitor.util.DirtyFileUtils;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.UtilShell;

// after PlatformConfigHelper has read the platform settings (isXC, the update script's middleware branch)
@DependsOn("platformConfigHelper")
@Component
public class InitEnv {
    private static final Logger log = Logger.getLogger(InitEnv.class);

    /**
     * Spring creates the component through this private constructor by reflection.
     */
    private InitEnv() {
    }

    /**
     * SystemSetting key of the random machine identifier, created in init when getRealProperty
     * finds no value.
     */
    public static final String MACHINE_KEY = "machine.key";
    public static final String MACHINE_CHECK = "machine.check";

    @PostConstruct
    private void init() {

        log.info("ParserConfig.getGlobalInstance().setSafeMode");
        // A failure here is ignored so that the rest of the startup steps still run.
        try {
            // 开启fastjson安全模式
            ParserConfig.getGlobalInstance().setSafeMode(true);
        } catch (Exception e) {

        }

        if (!PlatformConfigHelper.isXC()) {
            try {
                log.info("服务器自启restartStatus.sh》>>>>>>"+RuntimeUtil.getWebAppRootPath());
                File containerFile = new File(RuntimeUtil.getWebAppRootPath(), "systemSetting.properties");
                // The script is created, and made executable, before any crontab line that points
                // to it is written.
                createRestartStatussh();
                //读取运维系统重启程序的返回状态，如果状态为1则不做操作，如果状态为空或者0则调用restartStatus.sh
                String restart = null;
                if(containerFile.exists()){
                    restart = PropUtil.getProperties(containerFile.getAbsolutePath(), "restart");
                    InitEnv.log.info("服务器自启restart>>>>>>" + restart);
                    // Any value other than "1", including null or "0", appends a line "@reboot
                    // root <webroot>/cmd/restartStatus.sh" and a blank line, then records
                    // restart=1 through SystemSetting.
                    if (!"1".equals(restart)) {
                        InitEnv.log.info("服务器自启restartStatus.sh" + restart);
                        //不是1，写入定时任务，启动脚本进行调用
                            File file = new File("/etc/crontab");
                            // Writing /etc/crontab needs root rights; if it fails, the outer catch
                            // prints the error and skips the rest of this branch.
                            FileUtil.appendLines(Arrays.asList( "@reboot root "+RuntimeUtil.getWebAppRootPath()+"/cmd/restartStatus.sh", " "), file.getPath(), StandardCharsets.UTF_8);
                            SystemSetting.setProperty("restart", "1");
                    }
                }else{
                    //不存在 systemSetting.properties
                    FileWriter fw = null;
                    try {
                        // When the file is missing it is created holding only restart=1, and the
                        // crontab entry is appended without checking any flag.
                        fw = new FileWriter(containerFile.getAbsolutePath());
                        BufferedWriter bw = new BufferedWriter(fw);
                        bw.write("restart=1");
                        bw.flush();
                        bw.close();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    File file = new File("/etc/crontab");
                    FileUtil.appendLines(Arrays.asList( "@reboot root " +RuntimeUtil.getWebAppRootPath()+ "/cmd/restartStatus.sh", " "), file.getPath(), StandardCharsets.UTF_8);
                    InitEnv.log.info("服务器自启restartStatus.sh" + "  " + "restart=1");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //升级的时候清空保存的脚本文件夹
        String restart = SystemSetting.getProperty("restart");
            // The upgrade block runs only when the restart setting is "1".
            if("1".equals(restart)){
            InitEnv.log.info("启动后开始调用");
            //是否已经清理过旧升级脚本生成路径
            if(!"1".equals(SystemSetting.getProperty("clearDirtyNginxDir"))){
                //清理旧升级脚本生成路径
                DirtyFileUtils.clearDirtyDir();
                SystemSetting.setProperty("clearDirtyNginxDir", "1");
            }
            //初始化历史二级路径监控数据
            new MonitorSecondPathCoreService().initHistoryMonitorSecondPathByUpgrade();
            // The reset to "0" means the upgrade steps run again only after something sets restart
            // to "1".
            SystemSetting.setProperty("restart", "0");
        }

        try {
            String monitorIndex = SystemSetting.getProperty("monitorIndex");
            // A missing master row throws BaseException into the catch below, which also skips the
            // zip handling.
            if(!StringUtils.isEmpty(monitorIndex) && "1".equals(monitorIndex)){
                //只有是运维跟节点的时候才会修改
                MonitorInfo masterMonitor=getMasterInfo();
                if(masterMonitor==null){
                    throw new BaseException("500","运维平台基础数据有误请联系管理员");
                }
                List<String> cmdParam = new ArrayList<>();
                cmdParam.add("mv");
                cmdParam.add("-f");
                cmdParam.add("app/build/emonitor/template.html");
                cmdParam.add("app/index.html");
                // The mv uses relative paths with the master's monitor directory passed as the
                // File argument, and UtilShell handles the run itself.
                UtilShell.getInstance().doLinuxShell(cmdParam,new File(masterMonitor.getMonitorDir()),"",60000L,"");
            }
            // getMasterInfo throws when monitoragent has no row with id '1'. The catch below then
            // prints the error and skips the zip handling.
            MonitorInfo masterMonitor=getMasterInfo();
            // Because of the left join, no machine_info row for the agent's IP leaves monitorDir
            // null, and the path becomes "null/app/updateMaster".
            String monitorDir=masterMonitor.getMonitorDir();
            String pathString=monitorDir+"/app/updateMaster";
            Path path = Paths.get(pathString);
            // 检查文件夹是否存在
            if (!Files.exists(path)) {
                // 文件夹不存在，创建文件夹
                try {
                    Files.createDirectories(path);
                    System.out.println("文件夹已创建！");
                } catch (IOException e) {
                    System.err.println("无法创建文件夹：" + e.getMessage());
                }
            } else {
                // 文件夹已存在
                File directory = new File(pathString);
                File[] files = directory.listFiles();
                if (files != null) {
                    for (File file: files) {
                        // 判断文件后缀是否为.zip
                        if (file.isFile() && file.getName().endsWith(".zip")) {
                            // 重命名文件
                            File renamedFile = new File(file.getParentFile(), file.getName() + "_1");
                            if (file.renameTo(renamedFile)) {
                                System.out.println("文件重命名成功");
                            } else {
                                System.out.println("文件重命名失败");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("二级路径前端处理失败");
            e.printStackTrace();
        }
        // the self-upgrade script (app/cmd/updateMaster.sh, updatemaster.ps1 on Windows) for this
        // home: it installs the newest zip of app/updateMaster
        MonitorUpgradeUtils.createShell();

        // The security manager is installed on every start, before the early return below.
        System.setSecurityManager(new MySecurityManager());
        // The early return also skips the encoding properties at the end, so they are set only on
        // the start that creates the key.
        if (SystemSetting.getRealProperty(InitEnv.MACHINE_KEY) != null) {
            //已生成过机器标识
            return;
        }
        try {
            SystemSetting.setProperty(MACHINE_KEY, UUID.randomUUID().toString());
            // This local File named log hides the static logger for the rest of the block.
            File log = new File(RuntimeUtil.getMonitorAppConf(), "configChangeTime");
            if (!log.exists()) {
                try {
                    log.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Three entries go into configChangeTime: the current time, the settings file path and
            // the newly stored machine key.
            PropUtil.writeProperties(log.getAbsolutePath(), "time", TimeUtil.getCurrentTimeString());
            PropUtil.writeProperties(log.getAbsolutePath(), "path", SystemSetting.SETTING_FILE);
            PropUtil.writeProperties(log.getAbsolutePath(), "value", SystemSetting.getProperty(MACHINE_KEY));
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("开始初始化配置");
        System.setProperty("sun.jnu.encoding", "UTF-8");
        System.setProperty("file.encoding", "UTF-8");
    }

    /**
     * Reads monitoragent id '1' joined to machine_info by IP. It takes page 1 with size 10 and
     * uses its first element, so when several machine_info rows share that IP only the first one
     * returned is used.
     */
    public MonitorInfo getMasterInfo() {
        StringBuffer sqlStr = new StringBuffer();
        // machineId and id are both m2.id, so the mapper sets serverId and machineId to the same
        // value.
        sqlStr.append("select  m2.id as machineId,m2.monitor_dir,m2.machine_name,m1.ip,m1.port,m2.id,m1.monitorstatus from monitoragent m1 left join machine_info m2 on m1.ip=m2.ip ");
        sqlStr.append(" where m1.id ='1' ");
        return (MonitorInfo) JdbcTemplateUtil.queryListForPage(sqlStr.toString(), null, loadAvgInfoRowMapper, 1, 10).getContent().get(0);
    }

    /**
     * Builds a JSON map of c (company name), p (password) and t (current milliseconds), then
     * RSA-encrypts it and encodes it in Base64.
     */
    public String getInEncryptStringWithTime(String password) throws Exception {
        Map<String,String> map = new HashMap<>();
        // ecology企业名称
        map.put("c",MonitorConfig.getProperty("ecologyCompanyName")+"");
        // 编辑 的password
        map.put("p",password);
        // 当前时间戳（毫秒）
        map.put("t",new Long(System.currentTimeMillis()).toString());
        String json = JsonUtil.toJson(map);
        return RSAUtil.cEncryptWithBase64(json);
    }

    /**
     * 获取运维主节点信息
     */
    private RowMapper<MonitorInfo> loadAvgInfoRowMapper = new RowMapper<MonitorInfo>() {
        @Override
        public MonitorInfo mapRow(ResultSet rs, int i) throws SQLException {
            MonitorInfo machineInfo = new MonitorInfo();
            machineInfo.setIp(rs.getString("ip"));
            machineInfo.setMachineName(rs.getString("machine_name"));
            machineInfo.setPort(rs.getString("port"));
            machineInfo.setServerId(rs.getString("id"));
            // A null or empty monitorstatus becomes 3, "1" becomes 1, and a non-numeric value
            // throws NumberFormatException.
            machineInfo.setMonitorStatus(StringUtils.isNotEmpty(rs.getString("monitorstatus"))? Integer.parseInt(rs.getString("monitorstatus")) : 3);
            machineInfo.setMonitorDir(rs.getString("monitor_dir"));
            machineInfo.setMachineId(rs.getString("machineId"));

            return machineInfo;
        }
    };

    /**
     * A directory at the path returns false; only an existing regular file counts.
     */
    public static boolean checkFileExists(String filePath) {
        File file = new File(filePath);
        return file.exists() && file.isFile();
    }

    /**
     * Creates only the missing parent directories and never the file itself; for
     * cmd/restartStatus.sh that is the cmd folder.
     */
    public static void ensureFolderExists(String filePath) {
        File file = new File(filePath);
        File parentDir = file.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
    }


    /**
     * An existing script is kept as it is; only a missing one is written, holding the single echo
     * line.
     */
    private void createRestartStatussh(){
        String filePath = RuntimeUtil.getWebAppRootPath() + File.separator + "cmd" + File.separator + "restartStatus.sh";
        boolean fileExists = checkFileExists(filePath);
        if (fileExists) {
            log.info("服务器自启fileExists>>>>>>"+fileExists);
        } else {
            ensureFolderExists(filePath);
            FileWriter fw = null;
            try {
                fw = new FileWriter(filePath);
                BufferedWriter bw = new BufferedWriter(fw);
                bw.write( "echo 1 > /tmp/start.log");
                bw.flush();
                bw.close();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        // chmod runs on every call, whether the script was just written or already there.
        UtilShell.getInstance().doLinuxShellByJava("chmod 755 "+filePath,0L,null,null);
    }
}
