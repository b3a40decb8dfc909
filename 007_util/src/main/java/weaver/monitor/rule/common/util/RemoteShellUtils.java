package weaver.monitor.rule.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.util.UtilShell;

/**
 * Runs a shell command line on a machine: the monitor's own machine runs it here, any other
 * machine through its agent (module e-monitor-robot, method executeCommand).
 */
public class RemoteShellUtils {

    private static final Logger logger = Logger.getLogger(RemoteShellUtils.class);

    public static String executeCommand(String command, String mark, long timeout, String machineId) {
        return executeCommand(null, command, mark, timeout, machineId);
    }

    /**
     * @param dir the directory the command runs in; null for the default
     * @return the command's output (error output included); null when the machine or its agent
     * could not be reached
     */
    public static String executeCommand(String dir, String command, String mark, long timeout, String machineId) {
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            return UtilShell.getInstance().doLinuxShell(new ArrayList<>(Arrays.asList("sh", "-c", command)),
                    dir == null ? null : new File(dir), "\n", timeout, mark, "utf-8", true);
        }
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (machineInfo == null) {
            logger.warn("no machine {} for command {}", machineId, mark);
            return null;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("command", command);
        params.put("dir", dir);
        params.put("timeout", timeout);
        String answer = HttpClient.doPostSecurity("executeCommand", "e-monitor-robot", machineInfo.getIp(), params,
                (int) Math.min(Integer.MAX_VALUE, timeout + 5000), 15000);
        if (answer == null) {
            return null;
        }
        JSONObject result = JSON.parseObject(answer);
        return result.getString("result");
    }
}
