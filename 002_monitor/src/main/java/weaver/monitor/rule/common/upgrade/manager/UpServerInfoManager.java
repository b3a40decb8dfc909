package weaver.monitor.rule.common.upgrade.manager;

import java.util.List;
import java.util.stream.Collectors;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.upgrade.entity.UpMachineInfo;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;

/**
 * The servers the upgrade works on: the application's services (server_info) and their machines.
 */
public class UpServerInfoManager {

    private final ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);

    public List<UpServerInfo> getAllServerInfos() {
        return serverInfoManager.getE10ServerInfoList().stream().map(UpServerInfoManager::toUp).collect(Collectors.toList());
    }

    public List<UpServerInfo> getServerInfosByID(String id) {
        return serverInfoManager.getServerInfosByID(id).stream().map(UpServerInfoManager::toUp).collect(Collectors.toList());
    }

    static UpServerInfo toUp(ServerInfo s) {
        UpServerInfo u = new UpServerInfo();
        u.setServerId(s.getId());
        u.setServerName(s.getServerName());
        u.setProjectName(s.getShowName());
        u.setInstallPath(s.getInstallPath());
        UpMachineInfo m = new UpMachineInfo();
        if (s.getMachineInfo() != null) {
            m.setId(s.getMachineInfo().getId());
            m.setIp(s.getMachineInfo().getIp());
        }
        u.setMachineInfo(m);
        return u;
    }
}
