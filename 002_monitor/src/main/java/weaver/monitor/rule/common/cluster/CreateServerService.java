package weaver.monitor.rule.common.cluster;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.util.RemoteShellUtils;

/**
 * The machines being set up (ip -> time of the mark) and shell commands run on a machine for the
 * warning checks.
 */
public class CreateServerService {

    public static final Map<String, Long> createServerMark = new ConcurrentHashMap<>();

    /**
     * Runs the command on the machine of the ip through its agent.
     *
     * @return "msg": the output; null when the ip names no machine
     */
    public static Map<String, Object> remoteExeShellForWarning(String ip, String command, String mark) {
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(ip);
        if (machineId == null || machineId.isEmpty()) {
            return null;
        }
        Map<String, Object> rs = new HashMap<>();
        rs.put("msg", RemoteShellUtils.executeCommand(command, mark, 60 * 1000L, machineId));
        return rs;
    }
}
