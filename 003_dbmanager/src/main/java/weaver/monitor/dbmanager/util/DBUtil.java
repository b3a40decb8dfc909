/*
 * Builds and caches Druid connection pools, gives out JdbcTemplates on the pool described by the
 * configured monitor datasource file, exports tables to CSV and binds CSV records into batch
 * inserts. getDataSource reads the config through getEmonitorDbInfo and passes it to
 * createdDataSource, which returns an open cached pool or builds a new one. getJdbcTemplate,
 * isTableExistsMySQL and the default path of getColumnTypes all go through that pool. Two static
 * maps are shared by all callers: pools by url, name and user, and column SQL types by lower-cased
 * table name. closeConnections empties only the pool map.
 */
package weaver.monitor.dbmanager.util;

import cn.hutool.core.text.csv.CsvUtil;
import cn.hutool.core.text.csv.CsvWriter;
import cn.hutool.core.util.CharsetUtil;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceFactory;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.csv.CSVRecord;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.dbmanager.core.Config;

public class DBUtil {
    /**
     * A pool closed elsewhere stays here until createdDataSource replaces it or closeConnections
     * clears the map.
     */
    private static Map<String,DruidDataSource> dataSourceCache = new ConcurrentHashMap<>();
    /**
     * Column name to java.sql.Types code, per lower-cased table name; getColumnTypes fills it and
     * nothing here removes entries.
     */
    private static Map<String,Map<String,Integer>> columnTypeCache = new ConcurrentHashMap<>();


    /**
     * Synchronized so the cache check and the pool build are one step, and two callers with the
     * same key never both build a pool. The key uses the arguments as passed, before the p6spy
     * rewrite, and leaves out driver and password: a later call with the same url, name and user
     * gets the cached open pool whatever password it passes.
     */
    public static synchronized DruidDataSource createdDataSource(String drive, String url, String username, String password,String datasourceName) throws Exception {
        String cacheKey = url + "_" + datasourceName+"_"+username;
        DruidDataSource dataSource = dataSourceCache.get(cacheKey);
        if (dataSource != null && !dataSource.isClosed()) {
            return dataSource;
        }

        Map<String, String> map = new HashMap<String, String>();
        //p6spy 特殊处理
        if (drive.trim().equals("com.p6spy.engine.spy.P6SpyDriver")) {
            // Only this exact driver string, after trimming, is swapped for the MySQL Connector/J
            // driver.
            drive = "com.mysql.cj.jdbc.Driver";
        }
        if (url.trim().startsWith("jdbc:p6spy:mysql:")) {
            url = url.trim().replace("jdbc:p6spy:mysql:", "jdbc:mysql:");

        }
        map.put("driverClassName", drive);
        map.put("url", url);
        map.put("username", username);
        map.put("password", password);
        map.put("initialSize", "10"); //初始化时建立物理连接的个数。初始化发生在显示调用init方法，或者第一次getConnection时
        map.put("minIdle", "10"); // 最小连接池数量
        map.put("maxActive", "50"); // 最大连接池数量
        map.put("maxWait", "60000"); // 获取连接时最大等待时间，单位毫秒
        map.put("timeBetweenEvictionRunsMillis", "60000"); // 配置间隔多久才进行一次检测，检测需要关闭的空闲连接，单位是毫秒
        // 配置druid 监控信息显示名称
        map.put("name", datasourceName);

        dataSource = (DruidDataSource) DruidDataSourceFactory.createDataSource(map);

        dataSource.setBreakAfterAcquireFailure(false);
        //连接出错后再尝试连接几次
        dataSource.setConnectionErrorRetryAttempts(0);
        // This overrides the 60000 ms maxWait from the map, so a borrower waits at most 3000 ms
        // for a connection.
        dataSource.setMaxWait(3000);
        // The pool is cached only once fully built; if the factory throws, nothing is stored and
        // the exception reaches the caller.
        dataSourceCache.put(cacheKey,dataSource);
        return dataSource;
    }

    /**
     * Each call re-reads the config and makes a new JdbcTemplate, but the pool under it is the
     * cached one while it stays open.
     */
    public static JdbcTemplate getJdbcTemplate() {
        return new JdbcTemplate(getDataSource());
    }

    /**
     * After this the next getDataSource builds a new pool; the result is always true.
     */
    public static boolean closeConnections() {
        // 关闭监控库连接
        dataSourceCache.values().forEach(dataSource -> {
            if (dataSource != null && !dataSource.isClosed()) {
                dataSource.close();
            }
        });
        dataSourceCache.clear();
        return true;
    }

    /**
     * Any checked failure from building the pool is wrapped in a RuntimeException, so callers need
     * no throws clause.
     */
    public static DruidDataSource getDataSource() {
        DataBaseInfo dbInfo = getEmonitorDbInfo();
        try {
            DruidDataSource dataSource = createdDataSource(dbInfo.driver, dbInfo.url, dbInfo.username, dbInfo.password,dbInfo.datasourceName);
            return dataSource;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Missing username and password become empty strings and a missing name becomes "db-tools-0";
     * driverClassName must be present because equals is called on it. With the H2 driver the
     * configured url is replaced by Config's H2 url.
     */
    private static DataBaseInfo getEmonitorDbInfo() {
        Map<String, String> config = SpringConfigUtil.readDatabaseConfig(Config.getInstance().getEmonitorDataSourceXmlPath());
        String driver = config.get("driverClassName");
        String url = config.get("url");
        String username = config.get("username") == null ? "" : config.get("username");
        String password = config.get("password") == null ? "" : config.get("password");
        String datasourceName = config.get("name") == null ? "db-tools-0" : config.get("name");
        //   特殊处理h2库连接启动
        if (driver.equals("org.h2.Driver")) {
            url = Config.getInstance().getH2Url();
        }
        DataBaseInfo dbInfo = new DataBaseInfo(driver, url, username, password,datasourceName);
        return dbInfo;
    }

    private static class DataBaseInfo {
        public final String driver;
        public final String url;
        public final String username;
        public final String password;
        public final String datasourceName;

        public DataBaseInfo(String driver, String url, String username, String password, String datasourceName) {
            this.driver = driver;
            this.url = url;
            this.username = username;
            this.password = password;
            this.datasourceName = datasourceName;
        }

    }

    /**
     * Writes one CSV per table, or one per 10000-row page for larger tables. A failure on one
     * table or page is printed and the loop moves on; at the end the failed tables are thrown.
     */
    public static void exportDataToCsv(String dbBakPath, List<String> tables, JdbcTemplate jdbcTemplate) {
        //如果单表数据量超过RECORD_NUM_LIMIT时，分页备份
        long RECORD_NUM_LIMIT = 10000;
        // Keeps tables in first-failure order and lists a table once even when several of its
        // pages fail.
        Set<String> failedTables = new LinkedHashSet<>();
        for (String table : tables) {
            try {
                //h2数据库没有 schema的概念，因此只在mysql下限定 table_schema
                boolean isMysql = JdbcTemplateUtil.DataBaseName.isMysql(jdbcTemplate);
                // The table name is bound as a parameter here; on MySQL the columns come only from
                // the weaverops schema, elsewhere from every table of that name. The CSV header
                // follows the order of these rows.
                String metaSql = "SELECT column_name FROM information_schema.columns where " + (isMysql ? "table_schema='weaverops' and" : "") + " table_name=?";
                List<Map<String, Object>> columnNameMaps = jdbcTemplate.queryForList(metaSql, table);
                List<String> columnNames = columnNameMaps.stream().map(m -> (String) m.get("column_name")).collect(Collectors.toList());

                //1、在拼装sql前，检查table是否合法
                TableFieldCheckUtil.checkTableOrFieldName(table);
                // From here the name is joined into SQL text, hence the check just before; a name
                // that fails it throws to the outer catch and the table is recorded as failed.
                long count = jdbcTemplate.queryForObject("select count(*) from " + table, Long.class);
                // Strictly greater, so a table of exactly 10000 rows goes to one file. With 25000
                // rows the pages start at 0, 10000 and 20000 and are written to table_0_10000.csv,
                // table_10000_20000.csv and table_20000_30000.csv; the last name's upper bound is
                // offset plus 10000, not the row count.
                if (count > RECORD_NUM_LIMIT) {
                    for (long pointer = 0; pointer < count; pointer = pointer + RECORD_NUM_LIMIT) {
                        long pointerTmp = pointer + RECORD_NUM_LIMIT;
                        try (CsvWriter writer = CsvUtil.getWriter(new File(dbBakPath, table + "_" + pointer + "_" + pointerTmp + ".csv").getAbsolutePath(), CharsetUtil.CHARSET_UTF_8)) {
                            // 写入表头
                            writer.write(new String[][]{columnNames.toArray(new String[0])});
                            // 查询数据并写入CSV行
                            List<Map<String, Object>> data = jdbcTemplate.queryForList("select * from " + table + " limit ?, ?", pointer, RECORD_NUM_LIMIT);
                            // Values follow header order; null or absent values become empty
                            // strings and others their String.valueOf text, so null and empty text
                            // look alike in the file.
                            data.forEach(map -> writer.write(new String[][]{columnNames.stream().map(columnName -> map.get(columnName) == null ? "" : String.valueOf(map.get(columnName))).collect(Collectors.toList()).toArray(new String[0])}));
                        } catch (Exception e) {
                            // A failed page is logged and the loop moves to the next offset, so
                            // the table's other pages are still written.
                            e.printStackTrace();
                            failedTables.add(table);
                        }
                    }
                } else {
                    try (CsvWriter writer = CsvUtil.getWriter(new File(dbBakPath, table + ".csv").getAbsolutePath(), CharsetUtil.CHARSET_UTF_8)) {
                        // 写入表头
                        writer.write(new String[][]{columnNames.toArray(new String[0])});
                        // 查询数据并写入CSV行
                        List<Map<String, Object>> data = jdbcTemplate.queryForList("select * from " + table);
                        data.forEach(map -> writer.write(new String[][]{columnNames.stream().map(columnName -> map.get(columnName) == null ? "" : String.valueOf(map.get(columnName))).collect(Collectors.toList()).toArray(new String[0])}));
                    } catch (Exception e) {
                        e.printStackTrace();
                        failedTables.add(table);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                failedTables.add(table);
            }
        }
        // Every table has been tried before this throw, so one bad table does not stop the others.
        if (!failedTables.isEmpty()) {
            throw new IllegalStateException("导出失败的表: " + failedTables);
        }
    }


    /**
     * Headers [id, name] for table t give "INSERT IGNORE INTO t (`id`,`name`) VALUES (?,?)": one
     * placeholder per header in header order, the order SimpleBatchPreparedStatementSetter binds.
     * INSERT IGNORE is MySQL syntax that turns duplicate-key errors into skipped rows. The checks
     * run after the text is built but before it is returned, so a bad name throws and no SQL is
     * returned.
     */
    public static String buildInsertSql(String tableName, List<String> headers) {
        String columns = headers.stream()
                .map(column -> "`" + column + "`") // 使用反引号引用列名
                .collect(Collectors.joining(","));
        String placeholders = String.join(",", Collections.nCopies(headers.size(), "?"));

        //1、 在拼装sql前，再对tables、columns进行校验
        TableFieldCheckUtil.checkTableOrFieldName(tableName);
        TableFieldCheckUtil.checkTablesOrFields(headers);

        return String.format("INSERT IGNORE INTO %s (%s) VALUES (%s)", tableName, String.join(",", columns), placeholders);
    }

    public static boolean isTableExistsMySQL(String tableName) {
        // DATABASE() is the current schema of the connection from the default pool, so only that
        // schema is searched; a null count counts as not found.
        String sql = "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name = ?";
        Integer count = getJdbcTemplate().queryForObject(sql, Integer.class, tableName);
        return count != null && count > 0;
    }

    /**
     * Spring's batchUpdate asks getBatchSize for the row count, then calls setValues once per
     * index from 0 upward. Column types are fetched once, in the constructor, and used to convert
     * each text value to its column's JDBC type.
     */
    public static class SimpleBatchPreparedStatementSetter implements BatchPreparedStatementSetter {
        private final List<CSVRecord> records;
        private final List<String> headers;
        private final Map<String, Integer> columnTypes;

        /**
         * 构造函数 - 基础版本
         *
         * @param records   CSV记录列表
         * @param headers   列名列表
         * @param tableName 表名
         */
        public SimpleBatchPreparedStatementSetter(List<CSVRecord> records, List<String> headers, String tableName) {
            this(records, headers, tableName, null);
        }

        /**
         * 构造函数 - 指定数据源版本
         *
         * @param records        CSV记录列表
         * @param headers        列名列表
         * @param tableName      表名
         * @param overrideDataSource 指定的数据源
         */
        public SimpleBatchPreparedStatementSetter(List<CSVRecord> records,
                                                  List<String> headers,
                                                  String tableName,
                                                  DataSource overrideDataSource) {
            this.records = records;
            this.headers = headers;
            // A table missing from the metadata yields an empty map, and every value is then bound
            // as a string.
            this.columnTypes = getColumnTypes(tableName, overrideDataSource);
        }


        @Override
        public void setValues(PreparedStatement ps, int i) throws SQLException {
            CSVRecord record = records.get(i);
            // Values are read by position and types by lower-cased header name, so headers and
            // records must share column order and each record must hold at least headers.size()
            // values; JDBC parameters are 1-based, hence j + 1.
            for (int j = 0; j < headers.size(); j++) {
                String columnName = headers.get(j);
                String stringValue = record.get(j);
                Integer sqlType = columnTypes.get(columnName.toLowerCase());

                setPreparedStatementValue(ps, j + 1, stringValue, sqlType);
            }
        }

        @Override
        public int getBatchSize() {
            return records.size();
        }


        /**
         * 设置PreparedStatement的值
         * 支持显式空值处理和类型安全的数据设置
         *
         * @param ps             PreparedStatement对象
         * @param parameterIndex 参数索引
         * @param stringValue    原始字符串值
         * @param sqlType        SQL类型
         */
        private void setPreparedStatementValue(PreparedStatement ps, int parameterIndex,
                                               String stringValue, Integer sqlType) throws SQLException {
            // 空值处理
            if (stringValue == null || stringValue.trim().isEmpty()) {
                // Blank means null or whitespace only: "  " for an INTEGER column binds SQL NULL
                // typed INTEGER, while other or unknown types get a null string.
                if (sqlType != null && isNumericType(sqlType)) {
                    ps.setNull(parameterIndex, sqlType);
                } else {
                    ps.setString(parameterIndex, null);
                }
                return;
            }

            try {
                // A header absent from the table metadata has no type, so its text is bound
                // unchanged.
                if (sqlType == null) {
                    // 默认按字符串处理
                    ps.setString(parameterIndex, stringValue);
                    return;
                }

                // Numeric and temporal text is trimmed before parsing, while character and
                // unlisted types keep the raw text with its spaces. DECIMAL and NUMERIC are bound
                // as doubles.
                switch (sqlType) {
                    case Types.INTEGER:
                    case Types.SMALLINT:
                    case Types.TINYINT:
                        ps.setInt(parameterIndex, Integer.parseInt(stringValue.trim()));
                        break;

                    case Types.BIGINT:
                        ps.setLong(parameterIndex, Long.parseLong(stringValue.trim()));
                        break;

                    case Types.DECIMAL:
                    case Types.NUMERIC:
                    case Types.FLOAT:
                    case Types.DOUBLE:
                        ps.setDouble(parameterIndex, Double.parseDouble(stringValue.trim()));
                        break;

                    case Types.BOOLEAN:
                    case Types.BIT:
                        boolean boolValue = parseBoolean(stringValue.trim());
                        ps.setBoolean(parameterIndex, boolValue);
                        break;

                    // Date.valueOf takes yyyy-[m]m-[d]d, Time.valueOf hh:mm:ss and
                    // Timestamp.valueOf yyyy-[m]m-[d]d hh:mm:ss[.f...]; any other layout throws
                    // into the catch below.
                    case Types.DATE:
                        ps.setDate(parameterIndex, java.sql.Date.valueOf(stringValue.trim()));
                        break;

                    case Types.TIME:
                        ps.setTime(parameterIndex, java.sql.Time.valueOf(stringValue.trim()));
                        break;

                    case Types.TIMESTAMP:
                        // Timestamp.valueOf需要特定格式
                        ps.setTimestamp(parameterIndex, java.sql.Timestamp.valueOf(stringValue.trim()));
                        break;

                    case Types.CHAR:
                    case Types.VARCHAR:
                    case Types.LONGVARCHAR:
                    default:
                        ps.setString(parameterIndex, stringValue);
                        break;
                }
            } catch (Exception e) {
                // A parse error, e.g. "12a" for an INTEGER column, is printed and the raw text is
                // bound instead, so the row stays in the batch; only a failure of this fallback
                // leaves the method.
                System.err.println("类型转换失败，列类型: " + sqlType + ", 值: " + stringValue);
                // 类型转换失败时降级为字符串处理
                ps.setString(parameterIndex, stringValue);
            }
        }

        /**
         * 获取表结构信息，使用默认数据源
         *
         * @param tableName 表名
         * @return 列名到SQL类型的映射
         */
        public static Map<String, Integer> getColumnTypes(String tableName) {
            return getColumnTypes(tableName, null);
        }

        /**
         * 获取表结构信息，使用指定的数据源
         *
         * @param tableName        表名
         * @param overrideDataSource 指定的数据源
         * @return 列名到SQL类型的映射
         */
        public static Map<String, Integer> getColumnTypes(String tableName, DataSource overrideDataSource) {
            // The key is the table name alone, so the first call for a table fixes its types for
            // later calls, whatever data source those pass.
            String cacheKey = tableName.toLowerCase();

            // If the metadata read fails, the empty map is still returned and cached, so that
            // table keeps binding every column as a string while the entry stays.
            return columnTypeCache.computeIfAbsent(cacheKey, k -> {
                Map<String, Integer> types = new HashMap<>();
                Connection connection = null;

                try {
                    DataSource source = (overrideDataSource != null) ? overrideDataSource : getDataSource();
                    connection = source.getConnection();

                    DatabaseMetaData metaData = connection.getMetaData();

                    // Null catalog and schema match the table in every catalog and schema the
                    // driver reports; names are lower-cased to match setValues' lower-cased
                    // lookup.
                    try (ResultSet columns = metaData.getColumns(null, null, tableName, null)) {
                        while (columns.next()) {
                            String columnName = columns.getString("COLUMN_NAME").toLowerCase();
                            int dataType = columns.getInt("DATA_TYPE");
                            types.put(columnName, dataType);
                        }
                    }
                } catch (Exception e) {
                    System.err.println("无法获取表结构信息: " + e.getMessage());
                } finally {
                    // Closed in finally so the connection returns to the pool even when reading
                    // metadata fails.
                    if (connection != null) {
                        try {
                            connection.close();
                        } catch (SQLException e) {
                            System.err.println("关闭连接失败: " + e.getMessage());
                        }
                    }
                }

                return types;
            });
        }

        /**
         * 判断是否为数值类型
         */
        private boolean isNumericType(int sqlType) {
            // The same eight codes the switch parses as numbers; blank values of these get setNull
            // with their type.
            return sqlType == Types.INTEGER || sqlType == Types.SMALLINT || sqlType == Types.TINYINT ||
                    sqlType == Types.BIGINT || sqlType == Types.DECIMAL || sqlType == Types.NUMERIC ||
                    sqlType == Types.FLOAT || sqlType == Types.DOUBLE;
        }

        /**
         * 增强的布尔值解析
         */
        private boolean parseBoolean(String value) {
            // Text other than true, false, 1 or 0 reaches Boolean.parseBoolean, which returns
            // false for it, so "yes" binds false.
            if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
                return true;
            } else if ("false".equalsIgnoreCase(value) || "0".equals(value)) {
                return false;
            } else {
                return Boolean.parseBoolean(value);
            }
        }
    }
}
