package weaver.monitor.rule.common.ui.util;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.log.Logger;

/**
 * Writes the logs of the UI rule's tasks. writeLog(logName, key, message) logs through the logger
 * of that name (e.g. "ClearMonitorLog", "dockerInstall"), the key (when not blank) before the
 * message; the one-argument forms log under this class.
 */
public class LogUtil {

    private static final Logger logger = Logger.getLogger(LogUtil.class);

    public static void writeLog(String logName, String key, String message) {
        Logger log = Logger.getLogger(logName);
        if (StringUtils.isBlank(key)) {
            log.info(message);
        } else {
            log.info("[{}] {}", key, message);
        }
    }

    public static void writeLog(String message) {
        logger.info(message);
    }

    public static void writeErrorLog(String message, Throwable t) {
        logger.error(message, t);
    }
}
