package weaver.monitor.rule.common.ui.util;

import weaver.monitor.rule.common.ui.manage.ServerInstallConfigManager;

public class InstallConfigUtil {

    /**
     * The install setting key (server_install_config); null when it is not set.
     */
    public static String getConfig(String key) {
        return ServerInstallConfigManager.getInstance().getConfig(key);
    }
}
