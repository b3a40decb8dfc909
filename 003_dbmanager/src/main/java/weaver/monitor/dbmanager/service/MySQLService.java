/*
 * Every operation gets a JdbcTemplate from jdbc(), which wraps the injected data source or, when
 * none was given, DBUtil's shared one. Imports read each CSV with its header row and take the
 * table name from the file name. They check that name and the table's existence, optionally
 * truncate, then batch-insert through DBUtil's insert builder and setter. The console starts the
 * external mysql client with the data source's host, port, user and database.
 */
package weaver.monitor.dbmanager.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.dbmanager.core.DatabaseService;
import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.DBUtil;
import weaver.monitor.dbmanager.util.ExternalCommandUtil;
import weaver.monitor.dbmanager.util.ProgressBarUtil;
import weaver.monitor.dbmanager.util.SpringConfigUtil;
import weaver.monitor.dbmanager.util.TableFieldCheckUtil;
import weaver.monitor.dbmanager.util.helper.EmonitorBaseDbHelper;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * <pre>
 * MySQL数据库服务实现：CSV按表头列名批量写入（INSERT IGNORE）。
 *
 * </pre>
 *
 */
public class MySQLService extends BaseService implements DatabaseService {
    private Config config = Config.getInstance();
    /** 外部传入的数据源；为null时走内置的DBUtil静态连接。 */
    private final DataSource externalDataSource;

    public MySQLService() {
        this(null);
    }

    public MySQLService(DataSource externalDataSource) {
        this.externalDataSource = externalDataSource;
    }

    @Override
    protected JdbcTemplate jdbc() {
        return new JdbcTemplate(ds());
    }

    private DataSource ds() {
        return externalDataSource != null ? externalDataSource : DBUtil.getDataSource();
    }

    @Override
    public boolean exportData(String filePath) throws Exception {
        ConsoleOutput.println(AnsiUtil.blue("导出MySQL数据到: " + filePath));
        DBUtil.exportDataToCsv(filePath, config.getTables(), jdbc());
        ConsoleOutput.println(AnsiUtil.success("MySQL数据导出成功"));
        return true;
    }

    /** 每张表在它的第一个CSV文件前清空一次，最后执行配置中的restoreSql.*语句。 */
    @Override
    public boolean importDataByDir(String filePath) throws Exception {
        // Only regular files ending in .csv, in any letter case, are taken. listFiles returns null
        // when the path is not a readable directory, which is turned into an exception below.
        File[] files = new File(filePath).listFiles(f -> f.isFile() && f.getName().toLowerCase().endsWith(".csv"));
        if (files == null) {
            throw new Exception("目录不存在: " + filePath);
        }
        // Sorting gives a fixed order, so the same file of a table comes first, and truncates it,
        // on every run.
        Arrays.sort(files);
        Set<String> truncated = new HashSet<>();
        for (int i = 0; i < files.length; i++) {
            String table = EmonitorBaseDbHelper.extractTableName(files[i].getName());
            ProgressBarUtil.showProgress(i, files.length, 50, "正在导入" + table);
            // Set.add returns true only the first time a table is seen, so that file truncates the
            // table and the table's later files append to it.
            importFile(files[i], truncated.add(table));
        }
        ProgressBarUtil.showProgress(files.length, files.length, 50, "导入完成");
        // The restoreSql.* statements run after all the files, in the order of
        // stringPropertyNames, which follows no key order; e.g. restoreSql.2 may run before
        // restoreSql.1.
        Properties properties = config.getProperties();
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith("restoreSql.")) {
                jdbc().execute(properties.getProperty(key));
            }
        }
        ConsoleOutput.println(AnsiUtil.success("MySQL数据导入成功"));
        return true;
    }

    @Override
    public boolean importDataByFile(String filePath, boolean isTruncate) throws Exception {
        ConsoleOutput.println(AnsiUtil.info("从文件导入MySQL数据: " + filePath));
        File file = new File(filePath);
        if (!file.isFile()) {
            throw new Exception("文件不存在: " + filePath);
        }
        int rows = importFile(file, isTruncate);
        ConsoleOutput.println(AnsiUtil.success("MySQL数据导入成功，共" + rows + "行"));
        return true;
    }

    private int importFile(File file, boolean isTruncate) throws Exception {
        String table = EmonitorBaseDbHelper.extractTableName(file.getName());
        // The name goes into the truncate and insert SQL as text, so it passes TableFieldCheckUtil
        // first.
        TableFieldCheckUtil.checkTableOrFieldName(table);
        // A missing table is skipped with 0 rows instead of failing, so a directory restore
        // carries on with the other files.
        if (!tableExists(table)) {
            ConsoleOutput.println(AnsiUtil.error("表" + table + "不存在，请建表后按指定目录，单独导入该表csv文件！"));
            return 0;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
             CSVParser parser = CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).build().parse(reader)) {
            List<String> headers = new ArrayList<>(parser.getHeaderNames());
            // All records are read into memory before any write, so a file that fails to parse
            // fails before the truncation.
            List<CSVRecord> records = parser.getRecords();
            if (isTruncate) {
                jdbc().execute("truncate table " + table);
            }
            if (!records.isEmpty()) {
                jdbc().batchUpdate(DBUtil.buildInsertSql(table, headers),
                        new DBUtil.SimpleBatchPreparedStatementSetter(records, headers, table, ds()));
            }
            return records.size();
        }
    }

    private boolean tableExists(String table) {
        // Looks only in the connection's current database through DATABASE(); the table name is
        // bound as a parameter, not concatenated.
        Integer count = jdbc().queryForObject(
                "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name = ?",
                Integer.class, table);
        return count != null && count > 0;
    }

    @Override
    public boolean testConnection() throws Exception {
        ConsoleOutput.println(AnsiUtil.blue("测试MySQL数据库连接..."));
        try (Connection connection = ds().getConnection()) {
            connection.createStatement().execute("SELECT 1");
            return true;
        }
    }

    /** 用mysql客户端连接数据源中的库。 */
    @Override
    public boolean openDBConsole() throws Exception {
        Map<String, String> db = SpringConfigUtil.readDatabaseConfig(config.getEmonitorDataSourceXmlPath());
        // jdbc:mysql://host:port/db?params
        URI uri = URI.create(db.get("url").replaceFirst("^jdbc:(p6spy:)?", ""));
        List<String> cmds = new ArrayList<>(Arrays.asList("mysql", "-h", uri.getHost(),
                "-P", String.valueOf(uri.getPort() < 0 ? 3306 : uri.getPort()), "-u", db.get("username")));
        if (db.get("password") != null && !db.get("password").isEmpty()) {
            // The mysql client needs -p and the password as one argument; given as a separate
            // argument, the password would be read as the database name.
            cmds.add("-p" + db.get("password"));
        }
        // The leading slash is dropped, so /emon gives database emon; the query string is not part
        // of getPath.
        cmds.add(uri.getPath().replaceFirst("^/", ""));
        ConsoleOutput.println(AnsiUtil.blue("提示: 输入 'exit' 或 'quit' 退出MySQL"));
        ExternalCommandUtil.exec(cmds);
        return true;
    }

    @Override
    public String getServiceName() {
        return "MySQL Database";
    }

    /** 建表脚本中有表在库中不存在时需要初始化。 */
    @Override
    public boolean isNeedInitDatabase() {
        // Runs one tableExists query per schema table and stops at the first missing one.
        return config.getTables().stream().anyMatch(table -> !tableExists(table));
    }
}
