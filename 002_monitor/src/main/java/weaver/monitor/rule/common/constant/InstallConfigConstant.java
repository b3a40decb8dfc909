package weaver.monitor.rule.common.constant;

/**
 * The install settings file (package/config/install.properties).
 */
public class InstallConfigConstant {

    public static final String INSTALL_CONFIG_PATH = InstallConstant.INSTALL_CONFIG_PATH;
}
