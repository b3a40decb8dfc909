package weaver.monitor.rule.common.util;

/**
 * The business log of the rule side (writeInfoLog, writeErrorLog): the monitor's
 * app/log/info and app/log/error day files (weaver.monitor.util.LoggerUtil).
 */
public class LoggerUtil extends weaver.monitor.util.LoggerUtil {
}
