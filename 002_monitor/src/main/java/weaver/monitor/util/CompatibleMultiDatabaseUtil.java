/*
 * Adjusts SQL text for H2 when the template's data source reports that product name, in any case,
 * and returns SQL for other databases unchanged; a connection is borrowed only to read the
 * metadata and is closed at once.
 */
package weaver.monitor.util;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;

public class CompatibleMultiDatabaseUtil {

    protected static Logger logger = Logger.getLogger(CompatibleMultiDatabaseUtil.class);


    private CompatibleMultiDatabaseUtil() {

    }

    public static String compatibleSql(String sql, JdbcTemplate jdbcTemplate) {
        try {
            String srcSql = sql;
            //兼容h2数据库
            String h2DbName = "h2";
            String dbProductName;
            try (java.sql.Connection connection = jdbcTemplate.getDataSource().getConnection()) {
                dbProductName = connection.getMetaData().getDatabaseProductName();
            }
            if (h2DbName.equals(dbProductName.toLowerCase())) {
                sql = sql.toLowerCase();
                String[] sqlSplit = sql.split("\\s");
                // Only a create table statement is cut: everything from the last comment that
                // follows the last ')' is dropped, so create table t (a int) comment 'x' becomes
                // create table t (a int) with a trailing space.
                if ("create".equals(sqlSplit[0]) && "table".equals(sqlSplit[1]) && sql.lastIndexOf("comment") > sql.lastIndexOf(")")) {
                    sql = sql.substring(0, sql.lastIndexOf("comment"));
                }
                sql = sql.replace("tinyint", "int");
                logger.info("Compatible H2 DATABASE--->src sql:{},multi sql:{}", srcSql, sql);
            }
        } catch (Exception ex) {
            // On failure the returned sql is whatever had been rewritten up to that point.
            ex.printStackTrace();
        }
        return sql;
    }
}
