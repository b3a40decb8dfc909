/*
 * Reads schema metadata from a data source for each supported database type: column lists with
 * types and key markers, table names, row counts, a unique column, whether a table exists, and
 * index and trigger DDL. Each method picks its SQL by comparing the DbType against JdbcConstants
 * values in the same if/else chain. getTableStruValue uses plain JDBC on a connection it opens and
 * closes itself. The others go through Spring's JdbcTemplate, on either a DataSource passed in or
 * a DruidDataSource built from a DataSourceInfo by DBUtil.createdDataSource. A type with no
 * branch, or with an empty branch, falls through to an empty list, null or false, and no state is
 * kept between calls.
 */
package weaver.monitor.rule.common.syncData.utils;

import com.alibaba.druid.pool.DruidDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.syncData.constants.JdbcConstants;
import weaver.monitor.rule.common.syncData.entity.DataSourceInfo;
import weaver.monitor.rule.common.syncData.entity.DbType;
import weaver.monitor.rule.common.syncData.entity.SyncDataTask;
import weaver.monitor.rule.common.syncData.entity.TableStruInfo;
import weaver.monitor.util.TableFieldCheckUtil;

/**
 * 通用工具类
 */
public class DataBaseParseUtil {
    /**
     * 查询表结构所有字段和类型
     */
    public static List<TableStruInfo> getTableStruValue(String sourcetableName, DataSource dataSource, SyncDataTask syncDataTask) throws SQLException {
        // Takes the database type from the task and uses the source DataSourceInfo's
        // datasourceName as the schema name for the structure SQL, so the task and its source info
        // must be non-null.
        return getTableStruValue(sourcetableName,dataSource,syncDataTask.getDbType(),syncDataTask.getSrcDataSourceInfo().getDatasourceName());
    }

    /**
     * 查询表结构所有字段和类型
     */
    public static List<TableStruInfo> getTableStruValue(String sourcetableName, DataSource dataSource,DbType dbType,String dbName) throws SQLException {
        // Stays empty when dbType matches none of the branches below.
        List<TableStruInfo> columeStrList = new ArrayList<TableStruInfo>();
        // Declared outside the try so the finally block can close them; each branch reuses ps and
        // rs for a second query, so only the last pair is still referenced at the end.
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            conn = dataSource.getConnection();
            // The column-listing SQL comes from SqlParseUtil for this type; the column labels read
            // below (Field, Type, DATA_TYPE, COLUMN_NAME, TYPE_NAME, PRECISION) must match what
            // that SQL returns for the same type.
            String sql = SqlParseUtil.getTableStructureSql(sourcetableName,dbName,dbType);
            // The MYSQL branch needs no separate key query, because each row of its structure
            // result already carries a Key column.
            if (dbType.equals(JdbcConstants.MYSQL)) {
                ps = conn.prepareStatement(sql);
                rs = ps.executeQuery();
                while (rs.next()) {
                    //提取field  , type
                    String field = rs.getString("Field");
                    String type = rs.getString("Type");
                    String isNull = rs.getString("Null");
                    String defaultValue = rs.getString("Default");
                    String key = rs.getString("Key");

                    TableStruInfo tableStruInfo = new TableStruInfo();
                    tableStruInfo.setField(field);
                    tableStruInfo.setType(type);
                    tableStruInfo.setDefauleValue(defaultValue);
                    //此字段为 索引字段时，将isnull值设置为 YES
                    if (key.equals("MUL") || key.equals("UNI")) {
                        // Example: a row with Key MUL and Null NO is stored with isNull YES, while
                        // Key PRI or an empty Key keeps the row's own Null value.
                        tableStruInfo.setIsNull("YES");
                    } else {
                        tableStruInfo.setIsNull(isNull);
                    }

                    // Stores the Key value exactly as read; the other branches only ever set PRI
                    // and leave it unset for every other column.
                    tableStruInfo.setKye(key);
                    columeStrList.add(tableStruInfo);
                }
            } else if (dbType.equals(JdbcConstants.ORACLE)) {
                // Stays empty when the table has no primary key constraint, and then the
                // equalsIgnoreCase test below matches no non-empty column name, so no column is
                // marked PRI.
                String pkField = "";
                // Called with the raw table name before any query runs on it; the name itself is
                // bound through the ? placeholder rather than concatenated.
                TableFieldCheckUtil.checkTableOrFieldName(sourcetableName);
                // Matches a.table_name against the name exactly as the caller passed it, with no
                // upper-casing here, so the case must match how the catalog stores it.
                String getKeySql = "select a.column_name key\n" +
                        "from user_cons_columns a, user_constraints b \n" +
                        "where a.constraint_name = b.constraint_name \n" +
                        "and b.constraint_type = 'P' and a.table_name = ?";
                ps = conn.prepareStatement(getKeySql);
                ps.setString(1, sourcetableName);
                rs = ps.executeQuery();
                // Only the last row survives the loop; with a composite primary key, one of its
                // columns ends up in pkField, so only that column gets PRI.
                while (rs.next()) {
                    pkField = rs.getString("KEY");
                }

                // Closes the key query's result set and statement before ps and rs are reassigned,
                // since the finally block would only see the newer objects.
                rs.close();
                ps.close();

                ps = conn.prepareStatement(sql);
                rs = ps.executeQuery();
                while (rs.next()) {
                    //提取field  , type
                    String field = rs.getString("Field");
                    String type = rs.getString("DATA_TYPE");

                    TableStruInfo tableStruInfo = new TableStruInfo();
                    tableStruInfo.setField(field);
                    tableStruInfo.setType(type);
                    // The comparison ignores case, so a column reported as Id still matches a key
                    // column read as ID. Branches other than MYSQL never set isNull or the default
                    // value.
                    if (field.equalsIgnoreCase(pkField)) {
                        tableStruInfo.setKye("PRI");
                    }
                    columeStrList.add(tableStruInfo);
                }
            } else if (dbType.equals(JdbcConstants.SQL_SERVER)) {
                String pkField = "";
                TableFieldCheckUtil.checkTableOrFieldName(sourcetableName);
                // Reads every row of KEY_COLUMN_USAGE for the table name, not only primary key
                // columns, and keeps whichever COLUMN_NAME comes last.
                String getKeySql = "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE where TABLE_NAME = ?";
                ps = conn.prepareStatement(getKeySql);
                ps.setString(1, sourcetableName);
                rs = ps.executeQuery();
                while (rs.next()) {
                    pkField = rs.getString("COLUMN_NAME");
                }

                rs.close();
                ps.close();

                ps = conn.prepareStatement(sql);
                rs = ps.executeQuery();
                while (rs.next()) {
                    //提取field  , type
                    String field = rs.getString("COLUMN_NAME");
                    String type = rs.getString("TYPE_NAME");
                    String precision = rs.getString("PRECISION");

                    TableStruInfo tableStruInfo = new TableStruInfo();
                    tableStruInfo.setField(field);
                    // datetime and bigint keep the bare type name; any other type gets its
                    // precision appended. For example, TYPE_NAME varchar with PRECISION 50 becomes
                    // varchar(50), and int with PRECISION 10 becomes int(10).
                    if(type.equalsIgnoreCase("datetime") || type.equalsIgnoreCase("bigint")){
                        tableStruInfo.setType(type);
                    }else{
                        tableStruInfo.setType(type+"("+precision+")");
                    }
                    if (field.equalsIgnoreCase(pkField)) {
                        tableStruInfo.setKye("PRI");
                    }
                    columeStrList.add(tableStruInfo);
                }
            } else if (dbType.equals(JdbcConstants.DM)) {
                // Same key query and column mapping as the ORACLE branch.
                String pkField = "";
                TableFieldCheckUtil.checkTableOrFieldName(sourcetableName);
                String getKeySql = "select a.column_name key\n" +
                        "from user_cons_columns a, user_constraints b \n" +
                        "where a.constraint_name = b.constraint_name \n" +
                        "and b.constraint_type = 'P' and a.table_name = ?";
                ps = conn.prepareStatement(getKeySql);
                ps.setString(1, sourcetableName);
                rs = ps.executeQuery();
                while (rs.next()) {
                    pkField = rs.getString("KEY");
                }

                rs.close();
                ps.close();

                ps = conn.prepareStatement(sql);
                rs = ps.executeQuery();
                while (rs.next()) {
                    //提取field  , type
                    String field = rs.getString("Field");
                    String type = rs.getString("DATA_TYPE");

                    TableStruInfo tableStruInfo = new TableStruInfo();
                    tableStruInfo.setField(field);
                    tableStruInfo.setType(type);
                    if (field.equalsIgnoreCase(pkField)) {
                        tableStruInfo.setKye("PRI");
                    }
                    columeStrList.add(tableStruInfo);
                }
            } else if (dbType.equals(JdbcConstants.OSCAR)) {
                // Same key query and column mapping as the ORACLE branch.
                String pkField = "";
                TableFieldCheckUtil.checkTableOrFieldName(sourcetableName);
                String getKeySql = "select a.column_name key\n" +
                        "from user_cons_columns a, user_constraints b \n" +
                        "where a.constraint_name = b.constraint_name \n" +
                        "and b.constraint_type = 'P' and a.table_name = ?";
                ps = conn.prepareStatement(getKeySql);
                ps.setString(1, sourcetableName);
                rs = ps.executeQuery();
                while (rs.next()) {
                    pkField = rs.getString("KEY");
                }

                rs.close();
                ps.close();

                ps = conn.prepareStatement(sql);
                rs = ps.executeQuery();
                while (rs.next()) {
                    //提取field  , type
                    String field = rs.getString("Field");
                    String type = rs.getString("DATA_TYPE");

                    TableStruInfo tableStruInfo = new TableStruInfo();
                    tableStruInfo.setField(field);
                    tableStruInfo.setType(type);
                    if (field.equalsIgnoreCase(pkField)) {
                        tableStruInfo.setKye("PRI");
                    }
                    columeStrList.add(tableStruInfo);
                }
            } else if (dbType.equals("presto")) {
                // Same key query and column mapping as the ORACLE branch.
                String pkField = "";
                TableFieldCheckUtil.checkTableOrFieldName(sourcetableName);
                String getKeySql = "select a.column_name key\n" +
                        "from user_cons_columns a, user_constraints b \n" +
                        "where a.constraint_name = b.constraint_name \n" +
                        "and b.constraint_type = 'P' and a.table_name = ?";
                ps = conn.prepareStatement(getKeySql);
                ps.setString(1, sourcetableName);
                rs = ps.executeQuery();
                while (rs.next()) {
                    pkField = rs.getString("KEY");
                }

                rs.close();
                ps.close();

                ps = conn.prepareStatement(sql);
                rs = ps.executeQuery();
                while (rs.next()) {
                    //提取field  , type
                    String field = rs.getString("Field");
                    String type = rs.getString("DATA_TYPE");

                    TableStruInfo tableStruInfo = new TableStruInfo();
                    tableStruInfo.setField(field);
                    tableStruInfo.setType(type);
                    if (field.equalsIgnoreCase(pkField)) {
                        tableStruInfo.setKye("PRI");
                    }
                    columeStrList.add(tableStruInfo);
                }
            } else if (dbType.equals(JdbcConstants.POSTGRESQL)) {
                String pkField = "";
                TableFieldCheckUtil.checkTableOrFieldName(sourcetableName);
                // Joins pg_constraint to pg_attribute on conkey[1], so each primary key constraint
                // yields only its first column. relname is not filtered by schema, so same-named
                // tables in several schemas each add a row, and the last one read wins.
                String getKeySql = "SELECT\n" +
                        "\tpg_attribute.attname AS KEY \n" +
                        "FROM\n" +
                        "\tpg_constraint\n" +
                        "\tINNER JOIN pg_class ON pg_constraint.conrelid = pg_class.oid\n" +
                        "\tINNER JOIN pg_attribute ON pg_attribute.attrelid = pg_class.oid \n" +
                        "\tAND pg_attribute.attnum = pg_constraint.conkey [ 1 ]\n" +
                        "\tINNER JOIN pg_type ON pg_type.oid = pg_attribute.atttypid \n" +
                        "WHERE\n" +
                        "\tpg_class.relname = ? \n" +
                        "\tAND pg_constraint.contype = 'p'\n";
                ps = conn.prepareStatement(getKeySql);
                ps.setString(1, sourcetableName);
                rs = ps.executeQuery();
                while (rs.next()) {
                    pkField = rs.getString("KEY");
                }

                rs.close();
                ps.close();

                ps = conn.prepareStatement(sql);
                rs = ps.executeQuery();
                while (rs.next()) {
                    //提取field  , type
                    String field = rs.getString("Field");
                    String type = rs.getString("DATA_TYPE");

                    TableStruInfo tableStruInfo = new TableStruInfo();
                    tableStruInfo.setField(field);
                    tableStruInfo.setType(type);
                    if (field.equalsIgnoreCase(pkField)) {
                        tableStruInfo.setKye("PRI");
                    }
                    columeStrList.add(tableStruInfo);
                }
            }
        } finally {
            // Each close runs only if its object was assigned, so a failure inside getConnection
            // leaves all three null and closes nothing; the order is result set, statement, then
            // connection.
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        // Entries keep the row order of the structure query.
        return columeStrList;
    }

    /**
     * Returns the table names in schema dbName for the given type. On any Exception the trace is
     * printed and the list gathered so far is returned, which is normally empty because the query
     * fails before the loop starts.
     */
    public static List<String> getAllTableNames(String dbName, DataSource dataSource, DbType dbType) {
        List<String> mrs = new ArrayList<String>();
        try {
            // JdbcTemplate gets and releases its own connection for each query on the supplied
            // DataSource, so nothing here needs closing.
            JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
            if (dbType.equals(JdbcConstants.MYSQL)) {
                String sql = "SELECT TABLE_NAME FROM information_schema.tables WHERE TABLE_SCHEMA = ?";
                List<Map<String, Object>> rs = jdbcTemplate.queryForList(sql, dbName);
                for (Map<String, Object> m : rs) {
                    // Concatenating with "" turns the value into a String; a null value becomes
                    // the text null, which passes the filter below.
                    String tableName = m.get("TABLE_NAME") + "";
                    // Skips any name containing "(deleted)" and any empty name.
                    if (tableName.contains("(deleted)") || tableName.equals("")) {
                        continue;
                    }
                    mrs.add(tableName);
                }
            } else if (dbType.equals(JdbcConstants.ORACLE)) {
                String sql = "SELECT TABLE_NAME FROM all_tables WHERE OWNER = ?";
                // The owner is upper-cased, so a caller passing sync matches the owner SYNC.
                List<Map<String, Object>> rs = jdbcTemplate.queryForList(sql, dbName.toUpperCase());
                for (Map<String, Object> m : rs) {
                    String tableName = m.get("TABLE_NAME") + "";
                    if (tableName.contains("(deleted)") || tableName.equals("")) {
                        continue;
                    }
                    mrs.add(tableName);
                }
            } else if (dbType.equals(JdbcConstants.SQL_SERVER)) {

            } else if (dbType.equals(JdbcConstants.DM)) {
                // The owner is passed as given here, unlike the ORACLE and OSCAR branches. The
                // lower-case map key still works because Spring's queryForList rows are
                // case-insensitive maps.
                String sql = "select table_name from all_tables where owner=? ORDER BY table_name";
                List<Map<String, Object>> rs = jdbcTemplate.queryForList(sql, dbName);
                for (Map<String, Object> m : rs) {
                    String tableName = m.get("table_name") + "";
                    if (tableName.contains("(deleted)") || tableName.equals("")) {
                        continue;
                    }
                    mrs.add(tableName);
                }
            } else if (dbType.equals(JdbcConstants.OSCAR)) {
                String sql = "select TABLE_NAME from all_tables where owner=? ORDER BY table_name";
                List<Map<String, Object>> rs = jdbcTemplate.queryForList(sql, dbName.toUpperCase());
                for (Map<String, Object> m : rs) {
                    String tableName = m.get("TABLE_NAME") + "";
                    if (tableName.contains("(deleted)") || tableName.equals("")) {
                        continue;
                    }
                    mrs.add(tableName);
                }
            } else if (dbType.equals("presto")) {

            } else if (dbType.equals(JdbcConstants.POSTGRESQL)) {
                // Filters pg_tables by schemaname, so dbName is treated as a schema name for this
                // type.
                String sql = "SELECT tablename FROM pg_tables WHERE schemaname = ?";
                List<Map<String, Object>> rs = jdbcTemplate.queryForList(sql, dbName);
                for (Map<String, Object> m : rs) {
                    String tableName = m.get("tablename") + "";
                    if (tableName.contains("(deleted)") || tableName.equals("")) {
                        continue;
                    }
                    mrs.add(tableName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mrs;
    }

    /**
     * 获取指定表的数据量
     */
    public static Long getTableCount(String tableName, DataSource dataSource, DbType dbType) {
        try {
            JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
            if (dbType.equals(JdbcConstants.MYSQL)) {
                // The formatted table name is concatenated into the SQL text, because JDBC
                // placeholders can bind values but not identifiers. The name check on the next
                // line still runs before the query executes.
                String sql = "select count(*) from " + SqlFormatUtil.mysqlFormatTableName(tableName);
                TableFieldCheckUtil.checkTableOrFieldName(tableName);
                // queryForObject with Long.class expects exactly one row and one column, which
                // count(*) provides.
                return jdbcTemplate.queryForObject(sql, Long.class);
            } else if (dbType.equals(JdbcConstants.ORACLE)) {
                String sql = "select count(*) from " + SqlFormatUtil.oracleFormatTableName(tableName);
                TableFieldCheckUtil.checkTableOrFieldName(tableName);
                return jdbcTemplate.queryForObject(sql, Long.class);
            } else if (dbType.equals(JdbcConstants.SQL_SERVER)) {

            } else if (dbType.equals(JdbcConstants.DM)) {
                String sql = "select count(*) from " + SqlFormatUtil.dmFormatTableName(tableName);
                TableFieldCheckUtil.checkTableOrFieldName(tableName);
                return jdbcTemplate.queryForObject(sql, Long.class);
            } else if (dbType.equals(JdbcConstants.OSCAR)) {
                String sql = "select count(*) from " + SqlFormatUtil.oscarFormatTableName(tableName);
                TableFieldCheckUtil.checkTableOrFieldName(tableName);
                return jdbcTemplate.queryForObject(sql, Long.class);
            } else if (dbType.equals("presto")) {

            } else if (dbType.equals(JdbcConstants.POSTGRESQL)) {
                String sql = "select count(*) from " + SqlFormatUtil.postgresqlFormatTableName(tableName);
                TableFieldCheckUtil.checkTableOrFieldName(tableName);
                return jdbcTemplate.queryForObject(sql, Long.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取表的唯一字段
     */
    public static String getTableUniqueKey(String tableName, DataSourceInfo sourceDB, DbType dbType) {
        try {
            DruidDataSource druidDataSource = (DruidDataSource) DBUtil.createdDataSource(sourceDB.getDriver(),
                    sourceDB.getUrl(),
                    sourceDB.getUsername(),
                    sourceDB.getPassword(),
                    sourceDB.getDatasourceName()
            );
            JdbcTemplate jdbcTemplate = new JdbcTemplate(druidDataSource);
            if (dbType.equals(JdbcConstants.MYSQL)) {
                TableFieldCheckUtil.checkTableOrFieldName(tableName);
                // Non_unique=0 keeps only unique indexes, PRIMARY included, with one row per
                // indexed column.
                String sql = "show index from " + SqlFormatUtil.mysqlFormatTableName(tableName) + " where Non_unique=0";
                String rs = null;
                List<Map<String, Object>> sqlRs = jdbcTemplate.queryForList(sql);
                if (sqlRs != null && sqlRs.size() > 0) {
                    for (Map<String, Object> index : sqlRs) {
                        // A PRIMARY row is returned at once. Otherwise rs holds the column of the
                        // last unique-index row read, so a table with no primary key and a unique
                        // index on code returns code. A composite index gives back only one of its
                        // columns.
                        if (index.get("key_name").equals("PRIMARY")) {
                            return index.get("column_name").toString();
                        }
                        rs = index.get("column_name").toString();
                    }
                }
                return rs;
            } else if (dbType.equals(JdbcConstants.ORACLE)) {
                TableFieldCheckUtil.checkTableOrFieldName(tableName);
                // Lists columns of unique indexes on the upper-cased table name, with no
                // preference for the primary key; the last row wins, and the query has no ORDER
                // BY.
                String sql = "select t.column_name from user_ind_columns t,user_indexes i where t.index_name=i.index_name and t.table_name=i.table_name and i.uniqueness='UNIQUE' and t.table_name=?";
                String rs = null;
                List<Map<String, Object>> sqlRs = jdbcTemplate.queryForList(sql, tableName.toUpperCase());
                if (sqlRs != null && sqlRs.size() > 0) {
                    for (Map<String, Object> index : sqlRs) {
                        rs = index.get("COLUMN_NAME").toString();
                    }
                }
                return rs;
            } else if (dbType.equals(JdbcConstants.SQL_SERVER)) {
                // Returns immediately without any query for this type.
                return null;
            } else if (dbType.equals(JdbcConstants.DM)) {
                TableFieldCheckUtil.checkTableOrFieldName(tableName);
                String sql = "select t.column_name from user_ind_columns t,user_indexes i where t.index_name=i.index_name and t.table_name=i.table_name and i.uniqueness='UNIQUE' and t.table_name=?";
                String rs = null;
                // The lower-case map key still matches, since Spring returns case-insensitive row
                // maps.
                List<Map<String, Object>> sqlRs = jdbcTemplate.queryForList(sql, tableName.toUpperCase());
                if (sqlRs != null && sqlRs.size() > 0) {
                    for (Map<String, Object> index : sqlRs) {
                        rs = index.get("column_name").toString();
                    }
                }
                return rs;
            } else if (dbType.equals(JdbcConstants.OSCAR)) {
                TableFieldCheckUtil.checkTableOrFieldName(tableName);
                String sql = "select t.COLUMN_NAME from user_ind_columns t,user_indexes i where t.index_name=i.index_name and t.table_name=i.table_name and i.uniqueness='UNIQUE' and t.table_name=?";
                String rs = null;
                List<Map<String, Object>> sqlRs = jdbcTemplate.queryForList(sql, tableName.toUpperCase());
                if (sqlRs != null && sqlRs.size() > 0) {
                    for (Map<String, Object> index : sqlRs) {
                        rs = index.get("COLUMN_NAME").toString();
                    }
                }
                return rs;
            } else if (dbType.equals("presto")) {

            } else if (dbType.equals(JdbcConstants.POSTGRESQL)) {
                TableFieldCheckUtil.checkTableOrFieldName(tableName);
                // Reads every index on the table name, in any schema, and keeps only those whose
                // definition text contains UNIQUE INDEX.
                String sql = "select * from pg_indexes where tablename = ?";
                String rs = null;
                List<Map<String, Object>> sqlRs = jdbcTemplate.queryForList(sql, tableName);
                if (sqlRs != null && sqlRs.size() > 0) {
                    for (Map<String, Object> index : sqlRs) {
                        String indexdef = (String) index.get("indexdef");
                        if (indexdef != null && indexdef.toUpperCase().contains("UNIQUE INDEX")) {
                            // Takes the text between the first "(" and the next ")". For example,
                            // "CREATE UNIQUE INDEX u ON public.t USING btree (id)" gives id, and a
                            // two-column index gives "a, b" as one string. The last matching index
                            // wins.
                            rs = indexdef.split("\\(")[1].split("\\)")[0].trim();
                        }
                    }
                }
                return rs;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached for presto, for unmatched types, and after any caught exception.
        return null;
    }

    /**
     * 判断数据源中是否存在此表
     */
    public static boolean isIncludeTable(String tableName, DataSourceInfo sourceDB, DbType dbType) throws Exception {
        DruidDataSource druidDataSource = (DruidDataSource) DBUtil.createdDataSource(sourceDB.getDriver(),
                sourceDB.getUrl(),
                sourceDB.getUsername(),
                sourceDB.getPassword(),
                sourceDB.getDatasourceName()
        );
        // Building JdbcTemplate empty and then calling setDataSource has the same effect as
        // passing the DataSource to the constructor.
        JdbcTemplate jdbcTemplate = new JdbcTemplate();
        jdbcTemplate.setDataSource(druidDataSource);

        if (dbType.equals(JdbcConstants.MYSQL)) {
            TableFieldCheckUtil.checkTableOrFieldName(tableName);
            String sql = "select count(*) from information_schema.tables where table_name=? and table_schema=?";
            // count(*) always returns one row, so the Integer is never null, and a count above
            // zero means the table exists in that schema.
            return (Integer) jdbcTemplate.queryForObject(sql, new Object[]{tableName, sourceDB.getDatasourceName()}, Integer.class) > 0;
        } else if (dbType.equals(JdbcConstants.ORACLE)) {
            TableFieldCheckUtil.checkTableOrFieldName(tableName);
            String sql = "SELECT count(*) FROM all_tables WHERE TABLE_NAME=? and OWNER=?";
            // Only the owner is upper-cased; the table name must already be in the catalog's case
            // to match.
            return (Integer) jdbcTemplate.queryForObject(sql, new Object[]{tableName, sourceDB.getDatasourceName().toUpperCase()}, Integer.class) > 0;
        } else if (dbType.equals(JdbcConstants.SQL_SERVER)) {

        } else if (dbType.equals(JdbcConstants.DM)) {
            TableFieldCheckUtil.checkTableOrFieldName(tableName);
            String sql = "SELECT count(*) FROM all_tables WHERE TABLE_NAME=? and OWNER=?";
            // Same lookup as the ORACLE branch: owner upper-cased, table name as given.
            return (Integer) jdbcTemplate.queryForObject(sql, new Object[]{tableName, sourceDB.getDatasourceName().toUpperCase()}, Integer.class) > 0;
        } else if (dbType.equals(JdbcConstants.OSCAR)) {
            TableFieldCheckUtil.checkTableOrFieldName(tableName);
            String sql = "SELECT count(*) FROM all_tables WHERE TABLE_NAME=? and OWNER=?";
            // Same lookup as the ORACLE branch: owner upper-cased, table name as given.
            return (Integer) jdbcTemplate.queryForObject(sql, new Object[]{tableName, sourceDB.getDatasourceName().toUpperCase()}, Integer.class) > 0;
        } else if (dbType.equals("presto")) {

        } else if (dbType.equals(JdbcConstants.POSTGRESQL)) {
            TableFieldCheckUtil.checkTableOrFieldName(tableName);
            String sql = "SELECT count(*) FROM pg_tables WHERE tablename=? and schemaname = ?";
            // Matches the schema name as given against pg_tables.schemaname.
            return (Integer) jdbcTemplate.queryForObject(sql, new Object[]{tableName, sourceDB.getDatasourceName()}, Integer.class) > 0;
        }
        // Returned for SQL_SERVER, presto and any unmatched type.
        return false;
    }

    /**
     * 获取表的索引SQL列表
     */
    public static List<String> getTableIndexSqls(String tableName, DataSourceInfo sourceDB, DataSourceInfo targetDB, DbType dbType) throws Exception {
        DruidDataSource druidDataSource = (DruidDataSource) DBUtil.createdDataSource(sourceDB.getDriver(),
                sourceDB.getUrl(),
                sourceDB.getUsername(),
                sourceDB.getPassword(),
                sourceDB.getDatasourceName()
        );
        JdbcTemplate jdbcTemplate = new JdbcTemplate();
        jdbcTemplate.setDataSource(druidDataSource);
        if (dbType.equals(JdbcConstants.MYSQL)) {
            TableFieldCheckUtil.checkTableOrFieldName(tableName);
            // Produces one statement per non-PRIMARY index, with columns ordered by seq_in_index.
            // For example, index idx_ab on columns a and b of table t, with target schema tgt,
            // gives ALTER TABLE `tgt`.`t` ADD INDEX `idx_ab` (`a`,`b`); and a unique index also
            // comes out as a plain ADD INDEX.
            String sql = "SELECT CONCAT('ALTER TABLE `',?,'`.`',table_name,'` ADD INDEX `',index_name,'` (`',GROUP_CONCAT(column_name ORDER BY seq_in_index SEPARATOR '`,`'), '`);') AS 'query'\n" +
                    "FROM information_schema.statistics\n" +
                    "WHERE table_schema = ? AND table_name=? AND index_name != 'PRIMARY'\n" +
                    "GROUP BY table_name, index_name;";
            // The argument order follows the placeholders: the target schema goes into the CONCAT,
            // then the source schema and the table name go into the WHERE clause.
            return jdbcTemplate.queryForList(sql, new Object[]{targetDB.getDatasourceName(), sourceDB.getDatasourceName(), tableName}, String.class);
        } else if (dbType.equals(JdbcConstants.ORACLE)) {

        } else if (dbType.equals(JdbcConstants.SQL_SERVER)) {

        } else if (dbType.equals(JdbcConstants.DM)) {

        } else if (dbType.equals(JdbcConstants.OSCAR)) {

        } else if (dbType.equals("presto")) {

        } else if (dbType.equals(JdbcConstants.POSTGRESQL)) {

        }
        // Other types get null rather than an empty list, so callers have to check for null.
        return null;
    }

    /**
     * 获取表的触发器SQL列表
     */
    public static List<String> getTableTriggers(String tableName, DataSourceInfo sourceDB, DbType dbType) throws Exception {
        DruidDataSource druidDataSource = (DruidDataSource) DBUtil.createdDataSource(sourceDB.getDriver(),
                sourceDB.getUrl(),
                sourceDB.getUsername(),
                sourceDB.getPassword(),
                sourceDB.getDatasourceName()
        );
        JdbcTemplate jdbcTemplate = new JdbcTemplate();
        jdbcTemplate.setDataSource(druidDataSource);
        if (dbType.equals(JdbcConstants.MYSQL)) {
            TableFieldCheckUtil.checkTableOrFieldName(tableName);
            // Example: trigger trg firing BEFORE INSERT on table t with body SET NEW.x=1 gives
            // CREATE TRIGGER trg BEFORE INSERT ON t FOR EACH ROW SET NEW.x=1; with the table name
            // left unqualified by schema.
            String sql = "SELECT CONCAT('CREATE TRIGGER ', TRIGGER_NAME, ' ', ACTION_TIMING, ' ', EVENT_MANIPULATION, ' ON ', EVENT_OBJECT_TABLE, ' FOR EACH ROW ', ACTION_STATEMENT, ';') AS trigger_statement\n" +
                    "FROM information_schema.triggers\n" +
                    "WHERE trigger_schema = ? AND EVENT_OBJECT_TABLE=?;";
            // Binds the source schema first and the table name second, matching the two
            // placeholders.
            return jdbcTemplate.queryForList(sql, new Object[]{sourceDB.getDatasourceName(), tableName}, String.class);
        } else if (dbType.equals(JdbcConstants.ORACLE)) {

        } else if (dbType.equals(JdbcConstants.SQL_SERVER)) {

        } else if (dbType.equals(JdbcConstants.DM)) {

        } else if (dbType.equals(JdbcConstants.OSCAR)) {

        } else if (dbType.equals("presto")) {

        } else if (dbType.equals(JdbcConstants.POSTGRESQL)) {

        }
        // Other types get null rather than an empty list.
        return null;
    }
}
