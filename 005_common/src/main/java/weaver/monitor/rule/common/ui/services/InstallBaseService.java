package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.RemoteShellUtils;
import weaver.monitor.util.SpringContextUtil;

/**
 * The install of the managed application's services on its machines. A task's services are its
 * server_machine rows (server_type E10, E10_MICRO, around_server, ...; status 0 waiting, 3
 * installing, 4 installed, 5 failed). A service of the application is installed by unpacking its
 * package package/packages/&lt;server_name&gt;.zip into the row's install_path on its machine; an
 * around service by its docker installer (InstallAroundContainerService).
 */
public class InstallBaseService {

    /** how long one install command may run, in milliseconds */
    static final long TIMEOUT = 30 * 60 * 1000L;
    /** printed after a command line that succeeded, to tell it from one that did not */
    static final String DONE_MARK = "INSTALL_STEP_DONE";

    protected final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Runs cmd on the machine machineId (in dir when not blank).
     *
     * @return its output; "" when the machine could not be reached
     */
    public String doLinux(String machineId, String cmd, String dir) {
        String output = RemoteShellUtils.executeCommand(StringUtils.isBlank(dir) ? null : dir, cmd, "install", TIMEOUT, machineId);
        return output == null ? "" : output;
    }

    /**
     * Runs cmd like doLinux.
     *
     * @return JSON: status "1" with the output in data; status "0" when the machine could not be reached
     */
    public String doLinuxNew(String machineId, String cmd, String dir) {
        String output = RemoteShellUtils.executeCommand(StringUtils.isBlank(dir) ? null : dir, cmd, "install", TIMEOUT, machineId);
        JSONObject result = new JSONObject();
        result.put("status", output == null ? "0" : "1");
        result.put("data", output == null ? "" : output);
        return result.toJSONString();
    }

    /**
     * "normal" (a first install) or "add" (services added to an installed application).
     */
    public String getInstallTypeByTaskId(String taskId) {
        List<String> types = jdbcTemplate.queryForList("select install_type from server_install_task where task_id=?", String.class, taskId);
        return types.isEmpty() ? null : types.get(0);
    }

    /**
     * Whether the task installs the application on one machine only.
     */
    public boolean isStandAlone(String taskId) {
        List<Integer> values = jdbcTemplate.queryForList("select stand_alone from server_install_task where task_id=?", Integer.class, taskId);
        return !values.isEmpty() && Integer.valueOf(1).equals(values.get(0));
    }

    /**
     * Installs the services of the task that are not installed yet (all of them, or those
     * whose name contains onlyNamed when it is given).
     */
    protected JsonResponse installTask(String taskId, String onlyNamed) {
        List<Map<String, Object>> rows = jdbcTemplate.queryForList("select * from server_machine where task_id=? and deleted=0"
                + " and enable=1 and status<>? order by create_time", taskId, ServerInstallTaskManager.STATUS_SUCCESS);
        List<String> failed = new ArrayList<>();
        List<String> aroundDone = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            String serverName = (String) row.get("server_name");
            if (onlyNamed != null && !serverName.contains(onlyNamed)) {
                continue;
            }
            if ("around_server".equals(row.get("server_type"))) {
                if (!aroundDone.contains(serverName)) {
                    aroundDone.add(serverName);
                    if (!new InstallAroundContainerService().runAroundTask(taskId, serverName)) {
                        failed.add(serverName);
                    }
                }
                continue;
            }
            boolean ok = installPackage(taskId, row);
            jdbcTemplate.update("update server_machine set status=? where id=?",
                    ok ? ServerInstallTaskManager.STATUS_SUCCESS : ServerInstallTaskManager.STATUS_FAILED, row.get("id"));
            if (!ok) {
                failed.add(serverName);
            }
        }
        return failed.isEmpty() ? new JsonResponse(true, "安装完成")
                : new JsonResponse(false, "安装失败的服务: " + String.join(",", failed));
    }

    /**
     * Unpacks the service's package into its install path on its machine (sent there first when
     * the machine is not this one).
     */
    private boolean installPackage(String taskId, Map<String, Object> row) {
        String machineId = (String) row.get("machine_id");
        String serverName = (String) row.get("server_name");
        String installPath = (String) row.get("install_path");
        String packageFile = InstallConstant.PACKAGE_PATH + "packages" + File.separator + serverName + ".zip";
        if (StringUtils.isBlank(installPath) || !new File(packageFile).isFile()) {
            step(taskId, String.format("[%s] 安装包[%s]或安装路径[%s]不存在", serverName, packageFile, installPath));
            return false;
        }
        jdbcTemplate.update("update server_machine set status=? where id=?", ServerInstallTaskManager.STATUS_INSTALLING, row.get("id"));
        if (!MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            String dest = installPath + "_package";
            HttpClient.postUpdateSecurity(MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp(), true, dest,
                    Collections.singletonList(packageFile));
            packageFile = dest + File.separator + serverName + ".zip";
        }
        String cmd = "mkdir -p " + installPath + " && unzip -o -q " + packageFile + " -d " + installPath + " && echo " + DONE_MARK;
        String result = doLinux(machineId, cmd, "");
        boolean ok = result.contains(DONE_MARK);
        step(taskId, String.format("[%s] 安装到[%s] %s %s", serverName, installPath, ok ? "成功" : "失败", result.replace(DONE_MARK, "").trim()));
        return ok;
    }

    protected void step(String taskId, String message) {
        LogUtil.writeLog("install", taskId, message);
        ServerInstallTaskManager.getInstance().addStep(taskId, message);
    }
}
