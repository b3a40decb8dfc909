package weaver.monitor.rule.common.ui.util;

/**
 * Database names of the managed system.
 */
public class DBUtil {

    /**
     * The name a logical database (e.g. "eteams") is deployed under. The monitor keeps no renaming of the
     * databases, so it is the logical name itself.
     */
    public static String getFinalDB(String dbName) {
        return dbName;
    }
}
