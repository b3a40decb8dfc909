package weaver.monitor.rule.common.ui.systemMigration.util;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;

/**
 * The environment of a system migration.
 */
public class EnvCheck {

    /** the monitor's home, ending with the separator */
    public static String emonitorRootPath = RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator;
}
