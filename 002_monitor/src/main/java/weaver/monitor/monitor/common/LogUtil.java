/*
 * Writes a message at info level through the logger for LogUtil.
 */
package weaver.monitor.monitor.common;

import weaver.monitor.log.Logger;

public class LogUtil {

    private static final Logger logger = Logger.getLogger(LogUtil.class);

    public static void writeLog(String msg) {
        logger.info(msg);
    }
}
