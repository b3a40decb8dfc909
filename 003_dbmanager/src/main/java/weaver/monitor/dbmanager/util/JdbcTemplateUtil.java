/*
 * Tells from the connection's metadata whether a JdbcTemplate points at a MySQL-family server.
 */
package weaver.monitor.dbmanager.util;

import java.sql.DatabaseMetaData;

import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * <pre>
 * 数据库类型判断。
 *
 * </pre>
 *
 */
public class JdbcTemplateUtil {
    public static class DataBaseName {
        /** 连接的数据库产品为MySQL或MariaDB（MySQL模式下的H2不算）。 */
        public static boolean isMysql(JdbcTemplate jdbcTemplate) {
            // The callback receives a connection that the template obtains and releases around it.
            // Only the product name is read.
            String product = jdbcTemplate.execute((ConnectionCallback<String>) connection -> {
                DatabaseMetaData metaData = connection.getMetaData();
                return metaData.getDatabaseProductName();
            });
            // Case-insensitive substring match. A null product name counts as not MySQL.
            return product != null
                    && (product.toLowerCase().contains("mysql") || product.toLowerCase().contains("mariadb"));
        }
    }
}
