/*
 * Holds the SQL-logging switches and the custom log levels used to write each statement kind. The
 * switches come from monitor_sql_log.properties in the external config directory. They are loaded
 * once into a static Properties object when the class initializes, and nothing in this class
 * reloads them. Each switch method reads one key and is on only when the value is exactly "1"; a
 * missing key also counts as on.
 */
package weaver.monitor.rule.common.druid;

import java.io.File;
import java.util.Properties;

import org.apache.logging.log4j.Level;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.util.PropUtil;

public class SqlLogConst {

    /**
     * All six levels share intLevel 350, which falls between WARN (300) and INFO (400) in Log4j 2.
     * A logger set to INFO or finer lets them through, while one set to WARN drops them.
     */
    public static final Level LOG_DELETE = Level.forName("DELETE", 350);
    public static final Level LOG_UPDATE = Level.forName("UPDATE", 350);
    public static final Level LOG_INSERT = Level.forName("INSERT", 350);
    public static final Level LOG_DROP = Level.forName("DROP", 350);
    public static final Level LOG_CREATE = Level.forName("CREATE", 350);
    public static final Level LOG_ALTER = Level.forName("ALTER", 350);

    /**
     * Every switch method below reads this single object, which is filled once at class
     * initialization.
     */
    private static Properties sqlLogProp = PropUtil.getProperties(new File(RuntimeUtil.getExtConfigFilePath(), "monitor_sql_log.properties"));

    private static final String PROP_FILE_NAME = "monitor_sql_log.properties";
    private static final String STATUS = "sql.log.status";
    private static final String TRACE_STATUS = "sql.log.trace.status";
    private static final String RUNTIME_STATUS = "sql.log.runtime.status";
    private static final String UPDATE_COUNT_STATUS = "sql.log.update.count.status";
    private static final String INSERT_STATUS = "sql.log.insert.status";
    private static final String UPDATE_STATUS = "sql.log.update.status";
    private static final String DELETE_STATUS = "sql.log.delete.status";
    private static final String DROP_STATUS = "sql.log.drop.status";
    private static final String CREATE_STATUS = "sql.log.create.status";
    private static final String ALTER_STATUS = "sql.log.alter.status";

    public static boolean isStart() {
        // The master switch: a value such as "true", " 1" or "0" turns logging off, and an absent
        // key leaves it on.
        return sqlLogProp.getProperty(STATUS, "1").equals("1");
    }

    /**
     * Controls the "Time:" prefix that SqlLogFilter adds.
     */
    public static boolean runtimeStatus() {
        return sqlLogProp.getProperty(RUNTIME_STATUS, "1").equals("1");
    }

    /**
     * Controls the "Count:" prefix that SqlLogFilter adds.
     */
    public static boolean updateCountStatus() {
        return sqlLogProp.getProperty(UPDATE_COUNT_STATUS, "1").equals("1");
    }

    /**
     * Controls whether the current thread's stack trace is appended to the log line.
     */
    public static boolean traceStatus() {
        return sqlLogProp.getProperty(TRACE_STATUS, "1").equals("1");
    }

    /**
     * The per-kind switches from here on are read only after isStart is true, and only when the
     * statement parsed as that kind.
     */
    public static boolean insertStatus() {
        return sqlLogProp.getProperty(INSERT_STATUS, "1").equals("1");
    }

    public static boolean updateStatus() {
        return sqlLogProp.getProperty(UPDATE_STATUS, "1").equals("1");
    }

    public static boolean deleteStatus() {
        return sqlLogProp.getProperty(DELETE_STATUS, "1").equals("1");
    }

    public static boolean dropStatus() {
        return sqlLogProp.getProperty(DROP_STATUS, "1").equals("1");
    }

    public static boolean createStatus() {
        return sqlLogProp.getProperty(CREATE_STATUS, "1").equals("1");
    }

    public static boolean alterStatus() {
        return sqlLogProp.getProperty(ALTER_STATUS, "1").equals("1");
    }
}
