package weaver.monitor.rule.common.ui.systemMigration.util;

import weaver.monitor.log.Logger;

/**
 * The log of the system migrations (logger systemMigration).
 */
public class SystemMigrationLogger {

    private static final Logger logger = Logger.getLogger("systemMigration");

    public static void info(String message) {
        logger.info(message);
    }
}
