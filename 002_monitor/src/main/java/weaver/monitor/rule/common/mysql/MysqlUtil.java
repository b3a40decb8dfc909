package weaver.monitor.rule.common.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.log.Logger;

/**
 * Connections to the MySQL servers the monitor watches (mysqlseting rows).
 */
public class MysqlUtil {

    private static final Logger logger = Logger.getLogger(MysqlUtil.class);

    private static final MysqlUtil INSTANCE = new MysqlUtil();

    private static final Pattern HOST = Pattern.compile("^jdbc:(?:mysql|mariadb)://([^:/?,]+)");

    public static MysqlUtil getInstance() {
        return INSTANCE;
    }

    /**
     * @param url a JDBC URL, or host:port/database
     * @return the connection, or null when it can not be opened
     */
    public Connection getConnection(String url, String name, String paw) {
        String jdbcUrl = url.startsWith("jdbc:") ? url : "jdbc:mysql://" + url;
        try {
            DriverManager.setLoginTimeout(10);
            return DriverManager.getConnection(jdbcUrl, name, paw);
        } catch (Exception e) {
            logger.error("mysql连接失败：{}，{}", jdbcUrl, e.getMessage());
            return null;
        }
    }

    public void closeConn(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The host of jdbc:mysql://host:port/db, or null for another URL.
     */
    public static String extractHostFromMysqlUrl(String url) {
        if (url == null) {
            return null;
        }
        Matcher matcher = HOST.matcher(url.trim());
        return matcher.find() ? matcher.group(1) : null;
    }
}
