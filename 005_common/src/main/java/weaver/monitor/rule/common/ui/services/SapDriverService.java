/*
 * Works out which SAP JCo driver files belong on the host running this JVM, then installs them on
 * the machines of the esb server and esb setting services. getOSInfo reads JVM system properties
 * and, by OS name prefix, picks the library names, the target directory and the download archive.
 * install passes that result to installSapDriver, which chooses a per-OS zip, unpacks it beside
 * itself and hands every extracted file to copyToServer. copyToServer uses a local copy for a
 * master monitor machine and an HTTP upload for any other, and reports failures only after every
 * target was tried. On Linux, install ends with checkDriver, which runs a check script on a remote
 * host and returns its output.
 */
package weaver.monitor.rule.common.ui.services;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IORuntimeException;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.response.SapDriverSysInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.util.UtilFile;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.ZipUtils;

/**
 * Keeps no state between calls except the logger, so each public method can be called alone;
 * install and download both start by calling getOSInfo again.
 */
public class SapDriverService {

    protected final Logger log = Logger.getLogger(SapDriverService.class);

    /**
     * These name lists are joined with an ideographic comma and only copied into the result bean
     * for display; nothing in this class splits them into real file paths.
     */
    public final static String SAPJCO_JAR_SAPJCO_3_JAR = "sapjco.jar、sapjco3.jar";
    public final static String DLL_FILE_NAME = "librfc32.dll、sapjcorfc.dll、sapjco3.dll";
    /**
     * Windows target folder; getOSInfo reports it as dllPath, and installSapDriver later copies
     * the extracted files there.
     */
    public final static String WINDOWS_SYSTEM_32 = "C:\\Windows\\System32";
    public final static String SO_FILE_NAME = "librfccm.so、libsapjcorfc.so、libsapjco3.so";
    /**
     * Linux target folder; checkDriver and the rpm step both hard-code this same /usr/lib64 path,
     * so changing the constant alone does not move them.
     */
    public final static String SO_FILE_DIR = "/usr/lib64";

    /**
     * All archive paths are built once, when the class loads, from the monitor root. download
     * always serves LIB0, installSapDriver unpacks LIB1 to LIB3 by OS, and LIB5 is only reported
     * to the UI.
     */
    public static String INTEGRATION_SAP_LIB0 = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "sap-driver" + File.separator + "E10_Sap_Drivers.zip";
    public static String INTEGRATION_SAP_LIB1 = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "sap-driver" + File.separator + "Linux amd64.zip";
    public static String INTEGRATION_SAP_LIB2 = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "sap-driver" + File.separator + "Ubuntu.zip";
    public static String INTEGRATION_SAP_LIB3 = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "sap-driver" + File.separator + "window amd64.zip";
    public static String INTEGRATION_SAP_LIB5 = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "sap-driver" + File.separator + "compat-libstdc++-33-3.2.3-69.el6.x86_64.rpm";

    /**
     * Uses only this JVM's system properties, so the result describes the local machine and not
     * the remote ESB hosts. Example: os.name "Linux", os.version "3.10", os.arch "amd64" gives
     * osinfo "Linux 3.10 amd64", the SO names and /usr/lib64. A name such as "Mac OS X" matches
     * neither branch and leaves the dll and libstdc fields empty.
     */
    public SapDriverSysInfo getOSInfo() {
        // 操作系统架构、名称、版本
        Properties props = System.getProperties();
        String arch = props.getProperty("os.arch");
        String name = props.getProperty("os.name");
        String osVersion = props.getProperty("os.version");

        // JDK安装路径
        props.getProperty("java.home");
        String version = props.getProperty("java.version");
        String jdkBit = props.getProperty("sun.arch.data.model");

        // 操作系统信息
        String osInfo = name + " " + osVersion + " " + arch;
        String jdkInfo = "jdk" + version + " " + jdkBit;

        // oaJarPath and delJarPath stay empty on every path; only the OS branch below fills the
        // dll and libstdc fields.
        String dllPath = "";
        String oaJarPath = "";
        String dllFileName = "";
        String jarName = "";
        String delJarName = "";
        String delJarPath = "";
        String downloadFileName = "E10SAP集成驱动包";
        String downloadFilePath = INTEGRATION_SAP_LIB0;
        String libstdcFilePath = ""; //rpm包
        String libstdcFileCMD = ""; //安装命令

        // 文件名清理, 范例
        jarName = SAPJCO_JAR_SAPJCO_3_JAR;
        delJarName = SAPJCO_JAR_SAPJCO_3_JAR;

        // The match is a lower-cased prefix test; install and installSapDriver repeat the same
        // test on the name stored in the bean, so the three must stay in step.
        if (name.toLowerCase().startsWith("windows")) {
            dllFileName = DLL_FILE_NAME;
            dllPath = WINDOWS_SYSTEM_32;
        } else if (name.toLowerCase().startsWith("linux")) {
            dllFileName = SO_FILE_NAME;
            dllPath = SO_FILE_DIR;
            libstdcFilePath = INTEGRATION_SAP_LIB5;
            // This is HTML meant for display in a page and is never run; installSapDriver builds
            // and runs its own rpm command.
            libstdcFileCMD = "<div>cd " + dllPath + "<br/>";
            libstdcFileCMD += "rpm -ivh compat-libstdc++-33-3.2.3-69.el6.x86_64.rpm</div>";
        }

        SapDriverSysInfo bean = new SapDriverSysInfo();
        bean.setName(name);
        bean.setOsinfo(osInfo);
        bean.setJdkInfo(jdkInfo);
        bean.setJarPath(oaJarPath);
        bean.setDllFileName(dllFileName);
        bean.setDllPath(dllPath);
        bean.setJarName(jarName);
        bean.setDelFileName(delJarName);
        bean.setDelFilePath(delJarPath);
        bean.setDownloadFileName(downloadFileName);
        bean.setDownloadFilePath(downloadFilePath);
        bean.setLibstdcFilePath(libstdcFilePath);
        bean.setLibstdcFileCMD(libstdcFileCMD);
        return bean;
    }

    /**
     * Reads /etc/os-release through the shell helper, with a 10000 timeout argument, and looks for
     * ubuntu or debian anywhere in the text, ignoring case. A null result or any exception counts
     * as false, so such hosts get the generic Linux amd64 archive.
     */
    private boolean isUbuntuOrDebian() {
        try {
            List<String> cmdParam = new ArrayList<>();
            cmdParam.add("cat");
            cmdParam.add("/etc/os-release");

            String result = UtilShell.getInstance().doLinuxShell(cmdParam, null,
                    System.lineSeparator(),10000L,"checkOsRelease");
            if (result != null && (result.toLowerCase().contains("ubuntu") ||
                    result.toLowerCase().contains("debian"))) {
                return true;
            }
        } catch (Exception e) {
            log.warn("check ubuntu/debian failed: {}", e.getMessage());
        }
        return false;
    }

    /**
     * Turns every outcome into a string: "success" on Windows with no check, the checkDriver
     * output on Linux, or the exception's message if any step throws. Callers never see an
     * exception.
     */
    public String install() {
        try {
            SapDriverSysInfo osInfo = getOSInfo();
            log.info("current os info : {}", osInfo);
            installSapDriver(osInfo);
            String osName = osInfo.getName();
            if (osName.toLowerCase().startsWith("windows")) {
                return "success";
            } else {
                return checkDriver();
            }
        } catch (Exception e) {
            log.error("SAP驱动安装异常", e);
            return e.getMessage();
        }
    }

    /**
     * An unknown OS name throws before any file is touched. Otherwise the chosen zip is unpacked
     * into a sapDriver folder next to it, and every regular file below that folder, at any depth,
     * is sent to the OS library directory.
     */
    private void installSapDriver(SapDriverSysInfo sysInfo) throws Exception {
        boolean isUbuntu = false;
        String driverZipPath;
        String osName = sysInfo.getName();
        if (osName.toLowerCase().startsWith("windows")) {
            driverZipPath = INTEGRATION_SAP_LIB3;
        } else if (osName.toLowerCase().startsWith("linux")) {
            isUbuntu = isUbuntuOrDebian();
            if (isUbuntu) {
                driverZipPath = INTEGRATION_SAP_LIB2;
            } else {
                driverZipPath = INTEGRATION_SAP_LIB1;
            }
        } else {
            throw new RuntimeException("未知的操作系统版本, 无法一键安装, osName:" + osName);
        }
        File sourceFile = new File(driverZipPath);
        String localTempPath = UtilFile.subDirPath(driverZipPath)+File.separator+"sapDriver";
        log.info("try to unzip sap driver source: {} , target : {}", driverZipPath, localTempPath);
        File destDir = new File(localTempPath);
        ZipUtils.unpack(sourceFile, destDir);

        // Stops before any copy or rpm step when unpacking left no target folder.
        if (!destDir.exists()) {
            log.info("指定目录下，不存在驱动文件");
            throw new RuntimeException(localTempPath +"所指文件不存在");
        }
        List<String> soLibFiles = new ArrayList<>();
        List<File> fileList = FileUtil.loopFiles(localTempPath);
        for (File file : fileList) {
            if (file.isFile()) {
                String absolutePath = file.getAbsolutePath();
                soLibFiles.add(absolutePath);
            }
        }
        // Copying has to come first, because the rpm command below reads its package from
        // /usr/lib64, which is the Linux copy target.
        copyToServer(soLibFiles, sysInfo.getDllPath());

        // Runs only on Linux hosts that are not Ubuntu or Debian, on every esb server and esb
        // setting host. Each result is only logged, so a failing rpm does not make install fail.
        if (osName.toLowerCase().startsWith("linux") && !isUbuntu) {
            String cmd = "rpm -ivh /usr/lib64/compat-libstdc++-33-3.2.3-69.el6.x86_64.rpm";
            String esbServerService = MicroServerManager.getInstance().getFinalServiceName("weaver-esb-server-service");
            List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfoByServerNameOrServerInclude(esbServerService);
            String esbSettingService = MicroServerManager.getInstance().getFinalServiceName("weaver-esb-setting-service");
            serverInfoList.addAll(ServerInfoManager.getInstance(ActionType.OTHER).getServerInfoByServerNameOrServerInclude(esbSettingService));
            for (ServerInfo serverInfo : serverInfoList) {
                String s = new InstallBaseService().doLinuxNew(serverInfo.getMachineInfo().getId(), cmd, "");
                log.info("执行命令 {} 返回: {}", cmd, s);
            }
        }
    }

    /**
     * Makes two identical passes, first over the esb server hosts and then over the esb setting
     * hosts, so a machine in both lists receives the files twice. An IORuntimeException is caught
     * per machine and noted, so one bad host does not stop the others, and a single
     * RuntimeException follows after both passes. Other exceptions escape at once.
     */
    private void copyToServer(List<String> srcFiles, String destPath) {
        boolean copyFailed = false;
        String esbServerService = MicroServerManager.getInstance().getFinalServiceName("weaver-esb-server-service");
        List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfoByServerNameOrServerInclude(esbServerService);

        if (CollectionUtils.isNotEmpty(serverInfoList)) {
            for (ServerInfo serverInfo : serverInfoList) {
                log.info("current weaver-esb-server-service server info : {}", serverInfo);
                try {
                    // A master monitor machine gets the files through local file copies, with
                    // overwrite turned off; any other machine gets them by HTTP upload to the same
                    // destination path.
                    boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
                    if (masterMonitor) {
                        for (String srcFile : srcFiles) {
                            File result = FileUtil.copy(srcFile, destPath, false);
                            log.info("sap copy dll: {} to : {}, result : {}", srcFile, destPath, result.getAbsolutePath());
                        }
                    } else {
                        String driverUploadResult = HttpClient.postUpdateSecurity(serverInfo.getMachineInfo().getIp(), false, destPath, srcFiles);
                        log.info("sap drivers : {} upload : {}, result : {}", srcFiles, destPath, driverUploadResult);
                    }
                } catch (IORuntimeException e) {
                    log.error(e.getMessage(), e);
                    copyFailed = true;
                }
            }
        } else {
            log.info("get weaver-esb-server-service server info is empty");
        }

        String esbSettingService = MicroServerManager.getInstance().getFinalServiceName("weaver-esb-setting-service");
        List<ServerInfo> settingServerInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfoByServerNameOrServerInclude(esbSettingService);
        if (CollectionUtils.isNotEmpty(settingServerInfoList)) {
            for (ServerInfo serverInfo : settingServerInfoList) {
                log.info("current weaver-esb-setting-service server info : {}", serverInfo);
                try {
                    boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
                    if (masterMonitor) {
                        for (String srcFile : srcFiles) {
                            File result = FileUtil.copy(srcFile, destPath, false);
                            log.info("sap copy dll: {} to : {}, result : {}", srcFile, destPath, result.getAbsolutePath());
                        }
                    } else {
                        String driverUploadResult = HttpClient.postUpdateSecurity(serverInfo.getMachineInfo().getIp(), false, destPath, srcFiles);
                        log.info("sap drivers : {} upload : {}, result : {}", srcFiles, destPath, driverUploadResult);
                    }
                } catch (IORuntimeException e) {
                    log.error(e.getMessage(), e);
                    copyFailed = true;
                }
            }
        } else {
            log.info("get weaver-esb-setting-service server info is empty");
        }
        // Thrown only after both service lists were processed, so hosts that succeeded keep their
        // files.
        if (copyFailed) {
            throw new RuntimeException("SAP驱动文件复制或上传失败, 目标路径:" + destPath);
        }
    }

    /**
     * Joins both service lists, builds the check command with that server's own java path and the
     * fixed sapjco3.jar path, and runs it through InstallBaseService. The reply must be JSON with
     * a data field; newlines are removed from it. With both lists empty, the fixed fallback
     * message is returned.
     */
    private String checkDriver() {
        String esbServerService = MicroServerManager.getInstance().getFinalServiceName("weaver-esb-server-service");
        List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfoByServerNameOrServerInclude(esbServerService);
        String esbSettingService = MicroServerManager.getInstance().getFinalServiceName("weaver-esb-setting-service");
        serverInfoList.addAll(ServerInfoManager.getInstance(ActionType.OTHER).getServerInfoByServerNameOrServerInclude(esbSettingService));

        // 只检查第一台服务器
        for (ServerInfo serverInfo : serverInfoList) {
            StringBuilder cmd = new StringBuilder("chmod +x /usr/lib64/check_sapjco.sh && /usr/lib64/check_sapjco.sh ");
            cmd.append(serverInfo.getJavaPath() + " ");
            cmd.append("/usr/lib64/sapjco3.jar");
            String s = new InstallBaseService().doLinuxNew(serverInfo.getMachineInfo().getId(), cmd.toString(), "");
            log.info("执行命令 {} 返回: {}", cmd, s);
            String data = JSON.parseObject(s).getString("data");
            data = data.replaceAll("\n", "");
            return data;
        }
        return "server info is empty";
    }

    /**
     * Serves the archive path from getOSInfo, which is always LIB0 whatever the OS, and returns
     * true once the download helper returns.
     */
    public Boolean download(HttpServletResponse response) {
        SapDriverSysInfo osInfo = getOSInfo();
        String downloadFilePath = osInfo.getDownloadFilePath();
        log.info("sap driver download path : {}", downloadFilePath);
        weaver.monitor.rule.common.util.FileUtil.download(downloadFilePath, response);
        return true;
    }
}
