package weaver.monitor.rule.common.ui.services;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.exception.ExceptionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.services.aroundInstall.BaseInstallHelper;
import weaver.monitor.rule.common.ui.services.aroundInstall.GoogleChromeInstallHelper;
import weaver.monitor.rule.common.ui.services.aroundInstall.LibreofficeInstallHelper;
import weaver.monitor.rule.common.ui.services.aroundInstall.WkhtmltopdfInstallHelper;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.PropUtil;

/**
 * The install of the services around the application as docker containers, each on the machines
 * of the application's service that uses it. The images are described in
 * package/config/dockerImages.properties (&lt;service&gt;.imagePackage, .imageName, .imageTag; an ARM
 * machine takes &lt;service&gt;.arm.* first), their packages lie in package/images. An install is a task
 * (ServerInstallTaskManager) with one server_machine row (server_type around_server) per machine;
 * the lines of its logs are the task's steps.
 */
public class InstallAroundContainerService extends InstallBaseService {

    /** the around services and the application's service whose machines get them */
    static final Map<String, String> AROUND_HOSTS = new LinkedHashMap<>();

    static {
        AROUND_HOSTS.put("wkhtmltopdf", "weaver-convert-topdf-service");
        AROUND_HOSTS.put("google-chrome", "weaver-ebatch-service");
        AROUND_HOSTS.put("libreoffice", "weaver-prints-service");
    }

    static final String IMAGES_CONFIG = InstallConstant.PACKAGE_PATH + "config" + File.separator + "dockerImages.properties";

    /** the task whose steps the logs are; null outside a task */
    private String taskId;

    /**
     * Installs the around service serverName on the machines of its application service, as a new
     * install task.
     */
    public JsonResponse installAroundService(String serverName) {
        String host = AROUND_HOSTS.get(serverName);
        if (host == null) {
            return new JsonResponse(false, "不支持安装的周边服务: " + serverName);
        }
        Set<String> machineIds = new LinkedHashSet<>();
        for (Map<String, Object> row : MicroServerManager.getInstance().queryByServerNameWithOutTid(
                MicroServerManager.getInstance().getFinalServiceNameWithOutTid(host))) {
            machineIds.add((String) row.get("machineId"));
        }
        if (machineIds.isEmpty()) {
            return new JsonResponse(false, "没有查到" + host + "服务，不需要安装" + serverName);
        }
        String task = ServerInstallTaskManager.getInstance().createTask("normal", false);
        for (String machineId : machineIds) {
            jdbcTemplate.update("insert into server_machine (id, task_id, machine_id, server_name, server_type, status, enable, deleted,"
                    + " create_time) values (?, ?, ?, ?, 'around_server', ?, 1, 0, current_timestamp)", UUID.randomUUID().toString(),
                    task, machineId, serverName, ServerInstallTaskManager.STATUS_INSTALLING);
        }
        boolean ok = runAroundTask(task, serverName);
        ServerInstallTaskManager.getInstance().updateTask(task, ok ? ServerInstallTaskManager.STATUS_SUCCESS : ServerInstallTaskManager.STATUS_FAILED);
        return new JsonResponse(ok, task);
    }

    /**
     * Runs the installer of serverName for the task, then sets each of the task's rows of it to
     * installed when its machine holds the image, to failed otherwise.
     *
     * @return whether every row is installed
     */
    boolean runAroundTask(String task, String serverName) {
        BaseInstallHelper helper = "wkhtmltopdf".equals(serverName) ? new WkhtmltopdfInstallHelper()
                : "google-chrome".equals(serverName) ? new GoogleChromeInstallHelper()
                : "libreoffice".equals(serverName) ? new LibreofficeInstallHelper() : null;
        if (helper == null) {
            step(task, "不支持安装的周边服务: " + serverName);
            return false;
        }
        ((InstallAroundContainerService) helper).taskId = task;
        boolean installed = helper instanceof WkhtmltopdfInstallHelper ? ((WkhtmltopdfInstallHelper) helper).install()
                : helper instanceof GoogleChromeInstallHelper ? ((GoogleChromeInstallHelper) helper).install()
                : ((LibreofficeInstallHelper) helper).install();
        boolean all = true;
        for (Map<String, Object> row : jdbcTemplate.queryForList("select id, machine_id from server_machine where task_id=?"
                + " and server_name=? and deleted=0", task, serverName)) {
            String machineId = (String) row.get("machine_id");
            boolean ok = installed && imageLoaded(serverName, machineId);
            all &= ok;
            jdbcTemplate.update("update server_machine set status=? where id=?",
                    ok ? ServerInstallTaskManager.STATUS_SUCCESS : ServerInstallTaskManager.STATUS_FAILED, row.get("id"));
            step(task, String.format("[%s] %s 安装%s", MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp(),
                    serverName, ok ? "成功" : "失败"));
        }
        return all;
    }

    private boolean imageLoaded(String serverName, String machineId) {
        Map<String, String> info = getImageInfo(serverName, machineId);
        if (info == null) {
            return false;
        }
        String images = XcShellUtils.doLinuxShellRemote(MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp(), "docker images");
        return images != null && images.contains(info.get("imageName")) && images.contains(info.get("imageTag"));
    }

    /**
     * The image of serverName for the machine: imagePackage (the file in package/images),
     * imageName, imageTag; null when they are not all configured.
     */
    public Map<String, String> getImageInfo(String serverName, String machineId) {
        Properties images = PropUtil.getProperties(new File(IMAGES_CONFIG));
        MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        boolean arm = machine != null && images.containsKey(serverName + ".arm.imagePackage") && MiddlewareContext.isArm(machine.getIp());
        String prefix = serverName + (arm ? ".arm." : ".");
        Map<String, String> info = new HashMap<>();
        for (String key : new String[]{"imagePackage", "imageName", "imageTag"}) {
            String value = images.getProperty(prefix + key);
            if (value == null || value.trim().isEmpty()) {
                return null;
            }
            info.put(key, value.trim());
        }
        return info;
    }

    /**
     * The folder of the image packages on this machine, ending with the separator.
     */
    public String getImageDir(String machineId) {
        return InstallConstant.PACKAGE_PATH + "images" + File.separator;
    }

    /**
     * The package folder on the machine, ending with the separator: this machine's, or
     * &lt;monitor dir&gt;/package/ on another one.
     */
    public String getPackagePath(String machineId) {
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            return InstallConstant.PACKAGE_PATH;
        }
        return getMonitorPath(machineId) + File.separator + "package" + File.separator;
    }

    /**
     * The monitor's folder on the machine (machine_info.monitor_dir).
     */
    public String getMonitorPath(String machineId) {
        return MachineInfoManager.getInstance().getMachineInfoById(machineId).getMonitorDir();
    }

    /**
     * Sends srcDir/fileName to the folder destDir of the machine, through its agent.
     */
    public void sendFile(String machineId, String fileName, String srcDir, String destDir) {
        String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
        String result = HttpClient.postUpdateSecurity(ip, true, destDir, Collections.singletonList(new File(srcDir, fileName).getPath()));
        writeLog("dockerInstall", "", String.format("[%s] 分发[%s]到[%s]: %s", ip, fileName, destDir, result));
    }

    /**
     * Appends "[time]key message" to package/logs/&lt;logName&gt;.log and records it as a step of the
     * task.
     */
    public void writeLog(String logName, String key, String message) {
        String line = DateUtil.format(new java.util.Date(), "[yyyy-MM-dd HH:mm:ss]") + key + message;
        FileUtil.appendString(line + System.lineSeparator(), InstallConstant.PACKAGE_PATH + "logs" + File.separator + logName + ".log",
                StandardCharsets.UTF_8);
        if (taskId != null) {
            ServerInstallTaskManager.getInstance().addStep(taskId, key + message);
        }
    }

    public void writeErrorLog(String logName, String message, Exception e) {
        writeLog(logName, "", message + ExceptionUtils.getStackTrace(e));
    }
}
