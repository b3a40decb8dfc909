/*
 * Collects container alert texts for one server when the deployment uses the new container mode.
 * getData looks up the server from the SERVERID condition and stops unless at least one install
 * task has status 4. It then asks the shared Kubernetes tools for pod alert strings, using the
 * server name and the machine name. A container-not-ready alert is dropped when a fresh status
 * query reports status 3. Each remaining string becomes one WarnRawData entry.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.k8s.K8s;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.ContainerUtil;

public class ContainerStatusWarning implements WarnData {
    private static Map<String, Integer> count = new HashMap<>();
    private final static Logger logger = Logger.getLogger(ContainerStatusWarning.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        // Outside the new container deployment mode nothing is checked. Every early exit in this
        // method returns a list built with false to signal no warning.
        if (!ContainerUtil.isNewContainerDeploy()) {
            return WarnRawDataList.newWarnRawDataList(false);
        }
         // Takes the first server matching the SERVERID condition, so an empty lookup result makes
         // get(0) throw instead of returning no warning.
         ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) conditions.get("SERVERID")).get(0);
        if (serverInfo.getServertype().equals("E10_MICRO") && !ContainerUtil.isNewContainerDeploy() && serverInfo.getScanGroupName() == null) {
            return WarnRawDataList.newWarnRawDataList(false);
        }
        // 没有状态为4的安装任务时不扫描
        List<ServerInstallTask> serverInstallTasks = ServerInstallTaskManager.getInstance().queryByStatus(4);
        if (serverInstallTasks.size() == 0) {
            return WarnRawDataList.newWarnRawDataList(false);
        }
        // The machine record is reloaded by the id held in the server's own machine info. Its
        // machine name keys the pod check and appears in the log line.
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(serverInfo.getMachineInfo().getId());
        List<String> alerts = K8s.K8S_COMMON_TOOLS.checkPodAlertsStr(serverInfo.getServerName(), machineInfo.getMachineName());
        // A not-ready alert can be stale, so the server status is fetched again through
        // ServerAction. When that status equals 3, every not-ready string is removed; e.g. alerts
        // [not-ready, X] with status 3 become [X].
        if (alerts.stream().anyMatch(alertText ->
                alertText.contains("容器未就绪，ContainersReady False"))) {
            ServerInfo serverInfoStatusTmp = ServerAction.getInstance().getStatus(serverInfo);
            logger.info("容器未就绪，ContainersReady False，服务{}状态：{}", machineInfo.getMachineName(), serverInfoStatusTmp.getServerstatus());
            if (serverInfoStatusTmp.getServerstatus().equals(3)) {
                alerts.removeIf(alertText -> alertText.contains("容器未就绪，ContainersReady False"));
            }
        }
        // This covers both no alerts at all and alerts that were all removed above.
        if (alerts.isEmpty()) {
            return WarnRawDataList.newWarnRawDataList(false);
        }
        WarnRawDataList warnRawDataList = WarnRawDataList.newWarnRawDataList();
        for (String alert : alerts) {
            warnRawDataList.addData(WarnRawData.builder().data(alert).build());
        }

        return warnRawDataList;
    }
}
