/*
 * Works with the base database's creation script and its CSV backups. readCreateStatements keeps
 * the CREATE TABLE statements that the CREATE_TABLE pattern accepts, and readTableNames takes the
 * table names from those same statements with the same pattern. extractTableName maps a backup
 * file name, paged or not, back to its table.
 */
package weaver.monitor.dbmanager.util.helper;

import cn.hutool.core.io.FileUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <pre>
 * 运维平台基础库：建表脚本中的表与建表语句，备份文件名与表名的对应。
 *
 * </pre>
 *
 */
public class EmonitorBaseDbHelper {
    /** 默认schema中的表；其他schema中的表（weaverops.xxx）由运维平台启动时自己建。 */
    private static final Pattern CREATE_TABLE =
            Pattern.compile("^create\\s+table\\s+(?:if\\s+not\\s+exists\\s+)?+`?(\\w++)`?+(?!\\.)", Pattern.CASE_INSENSITIVE);
    /** 分页导出的文件名后缀：table_0_10000.csv。 */
    private static final Pattern PAGE_SUFFIX = Pattern.compile("^(.+)_\\d+_\\d+$");

    /** machine_info.csv 和 machine_info_10000_20000.csv 都对应表 machine_info。 */
    public static String extractTableName(String fileName) {
        // The extension check ignores case, then exactly four characters are cut off.
        String name = fileName.toLowerCase().endsWith(".csv") ? fileName.substring(0, fileName.length() - 4) : fileName;
        // The final two underscore-number groups are required, so only they are removed. For
        // example, "machine_info_10000_20000" gives "machine_info" and "a_1_2_3" gives "a_1". A
        // name without them is returned unchanged.
        Matcher matcher = PAGE_SUFFIX.matcher(name);
        return matcher.matches() ? matcher.group(1) : name;
    }

    /** 建表脚本中的CREATE TABLE语句（去掉注释行），按脚本中的顺序。 */
    public static List<String> readCreateStatements(String schemaPath) {
        StringBuilder script = new StringBuilder();
        for (String line : FileUtil.readLines(schemaPath, StandardCharsets.UTF_8)) {
            // Only whole lines whose trimmed text starts with "--" are dropped. A comment after
            // code on the same line stays.
            if (!line.trim().startsWith("--")) {
                script.append(line).append('\n');
            }
        }
        List<String> statements = new ArrayList<>();
        // Statements are split at every semicolon, and each piece is trimmed before matching.
        for (String statement : script.toString().split(";")) {
            // The pattern is anchored at the piece's start, so leading text makes it fail. The
            // possessive name group plus the no-dot lookahead rejects qualified names. For
            // example, in "create table weaverops.t" the group takes "weaverops", sees the dot and
            // fails without backtracking.
            if (CREATE_TABLE.matcher(statement.trim()).find()) {
                statements.add(statement.trim());
            }
        }
        return statements;
    }

    /**
     * Names come back in script order, without backticks, one per accepted statement.
     */
    public static List<String> readTableNames(String schemaPath) {
        List<String> tables = new ArrayList<>();
        for (String statement : readCreateStatements(schemaPath)) {
            Matcher matcher = CREATE_TABLE.matcher(statement);
            if (matcher.find()) {
                tables.add(matcher.group(1));
            }
        }
        return tables;
    }
}
