package weaver.monitor.rule.common.upgrade.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

/**
 * Connections to a service's database from its datasource settings (UpDBUtils.getNacosDbConfig).
 */
public class UpDBHelper {

    /**
     * A new connection with spring.datasource.url, .username and .password (and .driver-class-name
     * when set); the caller closes it.
     */
    public static Connection getConnection(Map<String, String> dbParams) throws SQLException {
        String driver = dbParams.get("spring.datasource.driver-class-name");
        if (driver != null && !driver.isEmpty()) {
            try {
                Class.forName(driver);
            } catch (ClassNotFoundException e) {
                throw new SQLException("no JDBC driver " + driver, e);
            }
        }
        return DriverManager.getConnection(dbParams.get("spring.datasource.url"),
                dbParams.get("spring.datasource.username"), dbParams.get("spring.datasource.password"));
    }
}
