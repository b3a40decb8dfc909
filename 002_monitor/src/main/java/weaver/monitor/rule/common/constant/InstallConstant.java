package weaver.monitor.rule.common.constant;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;

/**
 * Where the install files of the managed application are: the monitor's package folder.
 */
public class InstallConstant {

    /** the package folder, ending with the separator: packages, images, logs, config */
    public static final String PACKAGE_PATH = RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator + "package" + File.separator;

    /** the install settings (jdk_dir, e10_install_path, ...) */
    public static final String INSTALL_CONFIG_PATH = PACKAGE_PATH + "config" + File.separator + "install.properties";
}
