package weaver.monitor.log;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;

/**
 * The monitor's logger: a thin wrapper over log4j2. Messages use "{}" placeholders; a Throwable
 * passed as the last argument is logged with its stack trace. A logger made from a LoggerType
 * writes to the channel of that name (see log4j2.xml).
 */
public class Logger {

    private final org.apache.logging.log4j.Logger logger;

    private Logger(org.apache.logging.log4j.Logger logger) {
        this.logger = logger;
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(LogManager.getLogger(clazz));
    }

    public static Logger getLogger(LoggerType type) {
        return new Logger(LogManager.getLogger(type.getName()));
    }

    public static Logger getLogger(String name) {
        return new Logger(LogManager.getLogger(name));
    }

    public void debug(String msg, Object... args) {
        logger.debug(msg, args);
    }

    public void info(String msg, Object... args) {
        logger.info(msg, args);
    }

    public void warn(String msg, Object... args) {
        logger.warn(msg, args);
    }

    public void error(String msg, Object... args) {
        logger.error(msg, args);
    }

    public void error(Throwable t) {
        logger.error(String.valueOf(t.getMessage()), t);
    }

    public void log(Level level, String msg, Object... args) {
        logger.log(level, msg, args);
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }
}
