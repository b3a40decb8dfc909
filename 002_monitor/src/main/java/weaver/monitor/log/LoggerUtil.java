package weaver.monitor.log;

/**
 * Loggers of the named log channels (LoggerType).
 */
public class LoggerUtil {

    private LoggerUtil() {
    }

    public static Logger createNewTypeLog(LoggerType type) {
        return Logger.getLogger(type);
    }
}
