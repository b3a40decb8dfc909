/*
 * Wraps each dot-separated part of a table name in the identifier quote of the target database.
 * MySQL uses backticks and the other kinds use double quotes.
 */
package weaver.monitor.rule.common.syncData.utils;

/**
 * Quotes a table name (as the database's dictionary stores it, optionally "schema.table") for the
 * SQL of each kind of database.
 */
public class SqlFormatUtil {

    public static String mysqlFormatTableName(String tableName) {
        return quote(tableName, '`');
    }

    public static String oracleFormatTableName(String tableName) {
        return quote(tableName, '"');
    }

    public static String dmFormatTableName(String tableName) {
        return quote(tableName, '"');
    }

    public static String oscarFormatTableName(String tableName) {
        return quote(tableName, '"');
    }

    public static String postgresqlFormatTableName(String tableName) {
        return quote(tableName, '"');
    }

    /**
     * Each part is trimmed. A part already enclosed in the quote character is kept as is. For
     * example, with a backtick, "ecology.hrmresource" becomes `ecology`.`hrmresource` and "`a`.b"
     * becomes `a`.`b`. A one-character part is always wrapped.
     */
    private static String quote(String tableName, char q) {
        StringBuilder sb = new StringBuilder();
        for (String part : tableName.split("\\.")) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            String name = part.trim();
            if (name.length() > 1 && name.charAt(0) == q && name.charAt(name.length() - 1) == q) {
                sb.append(name);
            } else {
                sb.append(q).append(name).append(q);
            }
        }
        return sb.toString();
    }
}
