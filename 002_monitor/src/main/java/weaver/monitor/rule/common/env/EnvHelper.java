package weaver.monitor.rule.common.env;

import weaver.monitor.rule.common.ui.util.InstallConfigUtil;

/**
 * How the managed application is deployed.
 */
public class EnvHelper {

    /**
     * Whether the services around the application (wkhtmltopdf, google-chrome, libreoffice, ...)
     * run as docker containers: the install setting around_container is 1 or true.
     */
    public static boolean isAroundContainer() {
        String value = InstallConfigUtil.getConfig("around_container");
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
