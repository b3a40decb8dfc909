package weaver.monitor.rule.common.util;

/**
 * The file helpers of the rule side (download, ...): the monitor's weaver.monitor.util.FileUtil.
 */
public class FileUtil extends weaver.monitor.util.FileUtil {
}
