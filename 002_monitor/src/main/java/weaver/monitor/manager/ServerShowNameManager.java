/*
 * Looks up a server by its ID in the server registry and picks the name to display, falling back
 * to the given server name.
 */
package weaver.monitor.manager;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * The name a server is shown under: its show name, else its server name.
 */
public class ServerShowNameManager {

    public static String getServerShowName(String serverId, String serverName) {
        List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
        // Only the first server found for the ID counts; no match or a blank show name falls back,
        // and a null serverName becomes an empty string.
        if (!servers.isEmpty() && StringUtils.isNotBlank(servers.get(0).getShowName())) {
            return servers.get(0).getShowName();
        }
        return StringUtils.defaultString(serverName);
    }
}
