package weaver.monitor.rule.common.ui.fileMonitor.util;

/**
 * The files the file monitor leaves out: those that change as a service runs (logs, process id
 * and lock files, editors' swap files).
 */
public class WhiteListUtil {

    private static final String[] DIRS = {"/log/", "/logs/"};
    private static final String[] SUFFIXES = {".log", ".pid", ".lock", ".swp"};

    /**
     * True when the file of the service is on the white list (not monitored).
     */
    public static boolean whiteListFilter(String serverName, String filePath) {
        if (filePath == null) {
            return false;
        }
        String path = filePath.replace('\\', '/');
        for (String dir : DIRS) {
            if (path.contains(dir)) {
                return true;
            }
        }
        for (String suffix : SUFFIXES) {
            if (path.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }
}
