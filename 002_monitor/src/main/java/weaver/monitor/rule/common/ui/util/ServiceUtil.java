package weaver.monitor.rule.common.ui.util;

import java.util.List;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;

public class ServiceUtil {

    /**
     * How the service serverName is deployed: "docker" when its services run in containers
     * (is_container_deploy 1), "normal" otherwise; null when no such service is known.
     */
    public static String getServerDeployType(String serverName) {
        List<ServerInfo> infos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
        if (infos.isEmpty()) {
            return null;
        }
        return infos.stream().anyMatch(s -> Integer.valueOf(1).equals(s.getIsContainerDeploy())) ? "docker" : "normal";
    }

    /**
     * Whether the service serverName runs in containers (getServerDeployType "docker").
     */
    public static boolean isDockerDeploy(String serverName) {
        return "docker".equals(getServerDeployType(serverName));
    }
}
