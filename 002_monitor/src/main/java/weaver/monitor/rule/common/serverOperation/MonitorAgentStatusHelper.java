package weaver.monitor.rule.common.serverOperation;

import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MonitorAgentManager;

/**
 * Whether the agent of a machine is lost. MonitorAgentManager sets an agent's monitorstatus to 1
 * on its heartbeats and to 0 when they stop for 30 seconds.
 */
public class MonitorAgentStatusHelper {

    /**
     * @return true when the machine has no agent or its agent is not online
     */
    public static boolean checkAgentLose(MachineInfo machineInfo) {
        Map<String, Object> agent = MonitorAgentManager.getInstance().getAgentByMachineId(machineInfo.getId());
        return agent.isEmpty() || !"1".equals(String.valueOf(agent.get("monitorstatus")));
    }
}
