package weaver.monitor.upgrade.domain;

import lombok.Data;

/**
 * A server chosen for the upgrade: a service (server_info) on a machine.
 */
@Data
public class SelectServerVO {
    private String serverId;
    private String serverName;
    private String ip;
    private String installPath;

    public SelectServerVO() {
    }

    public SelectServerVO(String serverId, String serverName, String ip, String installPath) {
        this.serverId = serverId;
        this.serverName = serverName;
        this.ip = ip;
        this.installPath = installPath;
    }
}
