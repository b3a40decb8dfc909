package weaver.monitor.dbmanager.service;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.dbmanager.core.DatabaseService;
import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.DBUtil;
import weaver.monitor.dbmanager.util.ExternalCommandUtil;
import weaver.monitor.dbmanager.util.ProgressBarUtil;
import weaver.monitor.dbmanager.util.TableFieldCheckUtil;
import weaver.monitor.dbmanager.util.helper.EmonitorBaseDbHelper;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * <pre>
 * H2数据库服务实现。
 *
 * </pre>
 *
 */
public class H2Service extends BaseService implements DatabaseService {
    private Config config = Config.getInstance();
    /** 外部传入的数据源；为null时走内置的DBUtil静态连接。 */
    private final DataSource externalDataSource;

    public H2Service() {
        this(null);
    }

    public H2Service(DataSource externalDataSource) {
        this.externalDataSource = externalDataSource;
    }

    /** 取JdbcTemplate：优先用外部数据源，否则退回内置静态连接。 */
    @Override
    protected JdbcTemplate jdbc() {
        // A new JdbcTemplate wraps the external source on each call; without one, every call
        // shares DBUtil's static connection.
        return externalDataSource != null
                ? new JdbcTemplate(externalDataSource)
                : DBUtil.getJdbcTemplate();
    }

    /** 取DataSource：优先用外部数据源，否则退回内置静态连接。 */
    private DataSource ds() {
        return externalDataSource != null ? externalDataSource : DBUtil.getDataSource();
    }

    @Override
    public boolean exportData(String filePath) throws Exception {
        ConsoleOutput.println(AnsiUtil.blue("导出H2数据到: " + filePath));
        DBUtil.exportDataToCsv(filePath, config.getTables(), jdbc());
        ConsoleOutput.println(AnsiUtil.success("H2数据导出成功"));
        return true;
    }

    @Override
    public boolean importDataByDir(String filePath) throws Exception {
        File file = new File(filePath);
        if (!file.exists()) {
            throw new Exception("文件不存在: " + filePath);
        }
        ConsoleOutput.println(AnsiUtil.info("从文件导入H2数据: " + filePath));
        List<String> scripts = buildRestoreScripts(filePath);
        return batchExecuteImportSql(scripts);
    }

    @Override
    public boolean importDataByFile(String filePath, boolean isTruncate) throws Exception {
        ConsoleOutput.println(AnsiUtil.info("从文件导入H2数据: " + filePath));
        List<String> scripts = buildRestoreScript(filePath, isTruncate);
        return batchExecuteImportSql(scripts);
    }

    private boolean batchExecuteImportSql(List<String> scripts) {
        // The bar starts only if the first script is a truncate; for server_machine or server_info
        // the first script is a trigger drop. An empty script list throws
        // IndexOutOfBoundsException here.
        if (scripts.get(0).trim().toLowerCase().contains("truncate table ")) {
            ProgressBarUtil.showProgress(0, scripts.size(), 50,
                    "正在导入" + scripts.get(0).trim().toLowerCase()
                            .split("truncate table ")[1].split(" ")[0]);
        }
        String tableName = null;
        boolean failed = false;
        // Each statement runs separately; a failure is reported and the loop goes on, and the
        // method returns false if any statement other than a key conflict or a missing table failed.
        for (int i = 0; i < scripts.size(); i++) { // 使用索引循环
            String sql = scripts.get(i); // 直接获取当前SQL
            try {
                jdbc().execute(sql);

                // 安全地获取下一个SQL
                if (i < scripts.size() - 1) {
                    String next = scripts.get(i + 1);
                    if (next.contains("truncate table")) {
                        tableName = next.trim().toLowerCase().split("truncate table ")[1].split(" ")[0];
                    } else if (next.contains("insert into")) {
                        tableName = next.trim().toLowerCase().split("insert into ")[1].split(" ")[0];
                    }
                    ProgressBarUtil.showProgress(i + 2, scripts.size(), 50,
                            i < scripts.size() - 2 ? "正在导入" + tableName : "导入完成");
                }
            } catch (Exception t) {
                // Matched on H2 message text. tableName here comes from the look-ahead of the
                // previous iteration, so it names the failing statement's table, and is null on
                // the first one.
                if (t.getMessage().contains("Unique index or primary key")) {
                    System.out.println("忽略唯一索引或主键冲突: " + t.getMessage());
                } else if (t.getMessage().contains("table") && t.getMessage().contains("not found")) {
                    ConsoleOutput.println(
                            AnsiUtil.error("表" + tableName + "不存在，请建表后按指定目录，单独导入该表csv文件！"));
                    System.out.println("执行SQL失败: " + t.getMessage());
                } else {
                    System.out.println("执行SQL失败: " + t.getMessage());
                    t.printStackTrace();
                    ConsoleOutput.println(AnsiUtil.error("执行SQL失败: " + t.getMessage()));
                    failed = true;
                }
            }
        }
        if (failed) {
            ConsoleOutput.println(AnsiUtil.error("H2数据导入失败"));
            return false;
        }
        ConsoleOutput.println(AnsiUtil.success("H2数据导入成功"));
        return true;
    }

    @Override
    public boolean testConnection() throws Exception {
        ConsoleOutput.println(AnsiUtil.blue("测试H2数据库连接..."));
        // The connection is closed by try-with-resources; failures propagate rather than returning
        // false.
        try (Connection connection = ds().getConnection()) {
            connection.createStatement().execute("SELECT 1");
            return true;
        }
    }

    @Override
    public boolean openDBConsole() throws Exception {
        ConsoleOutput.println(AnsiUtil.blue("----------------------------------------"));
        ConsoleOutput.println(AnsiUtil.blue("提示: 输入 'exit' 或 'quit' 退出H2"));
        ConsoleOutput.println(AnsiUtil.blue("提示: 使用 Ctrl+D 退出H2"));
        ConsoleOutput.println(
                AnsiUtil.blue("提示: H2数据库只能一个程序连接，如果启动了运维平台请停掉后再使用此工具连接。启动运维平台前，必须先退出此工具。"));
        ConsoleOutput.println(AnsiUtil.blue("----------------------------------------"));
        // Relative paths app/WEB-INF/lib and ./db/monitordb require the working directory to be
        // the installation root, and /bin/sh must exist.
        List<String> cmds = CollectionUtil.newArrayList(
                "/bin/sh",
                "-c",
                "java -cp app/WEB-INF/lib/h2*.jar org.h2.tools.Shell -url 'jdbc:h2:file:./db/monitordb;AUTO_SERVER=FALSE;MODE=MYSQL;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_ON_EXIT=FALSE;AUTO_RECONNECT=TRUE;FILE_LOCK=NO;DEFRAG_ALWAYS=true'");
        ExternalCommandUtil.exec(cmds);
        return true;
    }

    @Override
    public String getServiceName() {
        return "H2 Database";
    }

    @Override
    public boolean isNeedInitDatabase() {
        // Initialisation is needed only when the H2 file is absent.
        return !FileUtil.exist(Config.getInstance().getEmonitorDbPath());
    }

    /**
     * Builds one truncate per table before its first non-empty CSV, so several files for one table
     * append. An empty CSV adds a truncate but no insert and does not mark the table, so a later
     * file for the same table truncates again.
     */
    private List<String> buildRestoreScripts(String backupDir) throws IOException {
        File backupDirFile = new File(backupDir);
        String trunTable = "truncate table %s;";
        String insertTable = "INSERT INTO %s (%s) select %s from CSVREAD('%s');";
        Set<String> tables = new HashSet<>();
        List<String> scripts = new ArrayList<>();
        // list() returns null when the path is not a readable directory, which becomes a
        // NullPointerException here. The file order is unspecified.
        for (String file : Objects.requireNonNull(backupDirFile.list())) {
            // 先将基础路径进行安全处理
            String path = Paths.get(backupDirFile.getAbsolutePath(), file)
                    .normalize()
                    .toString();
            // 验证最终路径
            validateFilePath(path);
            String table = EmonitorBaseDbHelper.extractTableName(file);
            if (!tables.contains(table)) {
                if (StringUtils.equalsIgnoreCase(table, "server_machine")) {
                    scripts.add("drop trigger if exists trigger_insert_sm_s;");
                    scripts.add("drop trigger if exists trigger_update_sm_s;");
                }
                if (StringUtils.equalsIgnoreCase(table, "server_info")) {
                    scripts.add("drop trigger if exists trigger_update_si_s;");
                }
                scripts.add(String.format(trunTable, table));
            }
            List<String> lines = FileUtil.readLines(path, StandardCharsets.UTF_8);
            if (!lines.isEmpty()) {
                String firstLine = lines.get(0);
                // The header line gives the columns. "id, name" becomes "`id`,`name`", used for
                // both insert and select, so columns map by name and not by position.
                String columns = Arrays.stream(firstLine.trim().split(","))
                        .map(s -> "`" + s.trim() + "`")
                        .collect(Collectors.joining(","));
                TableFieldCheckUtil.checkTableOrFieldName(table);
                // The check is applied to the whole joined column string.
                TableFieldCheckUtil.checkTableOrFieldName(columns);
                // 路径中的单引号需转义，避免破坏SQL字符串字面量
                scripts.add(String.format(insertTable, table, columns, columns, path.replace("'", "''")));
                tables.add(table);
            }
        }

        // 将配置文件中以restoreSql.开头的自定义脚本添加到scripts中
        Properties properties = Config.getInstance().getProperties();
        // Added after all imports. Properties key order is hash order, so these scripts have no
        // fixed order among themselves. A non-String key throws ClassCastException.
        for (Object key : properties.keySet()) {
            String keyStr = (String) key;
            if (keyStr.startsWith("restoreSql.")) {
                String sql = properties.getProperty(keyStr);
                scripts.add(sql);
            }
        }

        return scripts;
    }

    private List<String> buildRestoreScript(String filePath, boolean isTruncate) throws IOException {
        String trunTable = "truncate table %s;";
        // select * maps CSV columns by position, so the file must follow the table's column order.
        // With isTruncate false, rows are appended.
        String insertTable = "INSERT INTO %s select * from CSVREAD('%s');";
        List<String> scripts = new ArrayList<>();
        // 验证文件路径
        validateFilePath(filePath);
        // 使用Paths规范化路径
        Path path = Paths.get(filePath);

        String fileName = path.getFileName().toString();
        String table = EmonitorBaseDbHelper.extractTableName(fileName);
        if (StringUtils.equalsIgnoreCase(table, "server_machine")) {
            scripts.add("drop trigger if exists trigger_insert_sm_s;");
            scripts.add("drop trigger if exists trigger_update_sm_s;");
        }
        if (StringUtils.equalsIgnoreCase(table, "server_info")) {
            scripts.add("drop trigger if exists trigger_update_si_s;");
        }
        TableFieldCheckUtil.checkTableOrFieldName(table);
        if (isTruncate) {
            scripts.add(String.format(trunTable, table));
        }
        // 路径中的单引号需转义，避免破坏SQL字符串字面量
        scripts.add(String.format(insertTable, table, path.normalize().toString().replace("'", "''")));
        return scripts;
    }

    /**
     * Requires a non-blank path ending in .csv (any case), naming an existing readable regular
     * file, whose absolute path contains "e-monitor".
     */
    private static void validateFilePath(String filePath) {
        if (filePath == null || filePath.trim().isEmpty()) {
            throw new IllegalArgumentException("文件路径不能为空");
        }
        // 检查路径遍历攻击
        if (filePath.contains("..") || filePath.contains("/..") || filePath.contains("\\..")) {
            throw new SecurityException("检测到路径遍历攻击: " + filePath);
        }
        // 只允许.csv文件
        if (!filePath.toLowerCase().endsWith(".csv")) {
            throw new IllegalArgumentException("只支持CSV文件: " + filePath);
        }
        // 检查文件是否存在且可读
        java.io.File file = new java.io.File(filePath);
        if (!file.exists() || !file.isFile() || !file.canRead()) {
            throw new IllegalArgumentException("文件不存在或不可读: " + filePath);
        }
        // 确保在e-monitor目录下
        if (!file.getAbsolutePath().contains("e-monitor")) {
            throw new IllegalArgumentException("文件路径必须包含e-monitor目录: " + filePath);
        }
    }
}
