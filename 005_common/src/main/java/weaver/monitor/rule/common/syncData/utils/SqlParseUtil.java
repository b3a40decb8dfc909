package weaver.monitor.rule.common.syncData.utils;

import weaver.monitor.rule.common.syncData.constants.JdbcConstants;
import weaver.monitor.rule.common.syncData.entity.DbType;
import weaver.monitor.util.TableFieldCheckUtil;

/**
 * Builds the SQL that reads a table's columns. The column labels are those DataBaseParseUtil reads
 * for the database kind: MySQL "Field", "Type", "Null", "Key", "Default" (SHOW COLUMNS); Oracle,
 * DM, Oscar and PostgreSQL "Field", "DATA_TYPE"; SQL Server "COLUMN_NAME", "TYPE_NAME",
 * "PRECISION". The names are checked (letters, digits, '_', '.') before they go into the SQL.
 */
public class SqlParseUtil {

    public static String getTableStructureSql(String tableName, String dbName, DbType dbType) {
        TableFieldCheckUtil.checkTableOrFieldName(tableName);
        TableFieldCheckUtil.checkTableOrFieldName(dbName);
        if (JdbcConstants.MYSQL.equals(dbType)) {
            String table = SqlFormatUtil.mysqlFormatTableName(tableName);
            return "SHOW COLUMNS FROM " + (dbName == null || dbName.isEmpty() ? table : SqlFormatUtil.mysqlFormatTableName(dbName) + "." + table);
        } else if (JdbcConstants.ORACLE.equals(dbType) || JdbcConstants.DM.equals(dbType) || JdbcConstants.OSCAR.equals(dbType)) {
            if (dbName == null || dbName.isEmpty()) {
                return "select column_name as \"Field\", data_type as \"DATA_TYPE\" from user_tab_columns where table_name = '"
                        + tableName + "' order by column_id";
            }
            return "select column_name as \"Field\", data_type as \"DATA_TYPE\" from all_tab_columns where owner = '"
                    + dbName.toUpperCase() + "' and table_name = '" + tableName + "' order by column_id";
        } else if (JdbcConstants.SQL_SERVER.equals(dbType)) {
            return "select COLUMN_NAME, DATA_TYPE as TYPE_NAME, CHARACTER_MAXIMUM_LENGTH as PRECISION from INFORMATION_SCHEMA.COLUMNS where TABLE_NAME = '"
                    + tableName + "' order by ORDINAL_POSITION";
        } else if (JdbcConstants.POSTGRESQL.equals(dbType)) {
            return "select column_name as \"Field\", data_type as \"DATA_TYPE\" from information_schema.columns where table_schema = '"
                    + dbName + "' and table_name = '" + tableName + "' order by ordinal_position";
        }
        return null;
    }
}
