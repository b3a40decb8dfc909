package weaver.monitor.rule.common.ui.services.secondev.util;

import weaver.monitor.log.Logger;

/**
 * The log of the secondary-development checks (jar dependency analysis): one shared instance,
 * writing to the monitor's log under its own logger name.
 */
public class SecondevFileLogger {

    private static final SecondevFileLogger instance = new SecondevFileLogger();

    private final Logger log = Logger.getLogger("secondev");

    private SecondevFileLogger() {
    }

    public static SecondevFileLogger getInstance() {
        return instance;
    }

    public void info(String msg) {
        log.info("{}", msg);
    }
}
