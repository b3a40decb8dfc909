/*
 * Runs the database manager as a separate JVM over its menu and checks its effects. Before each
 * test, layOutHome builds a fresh home with the datasource settings, the H2 schema and the H2 jar.
 * run() feeds a whole answer script to standard input and returns the combined output. Tests then
 * check that output, the CSV folders under db/bak, and the data read back over JDBC (agents() for
 * the H2 file). The last test rewrites the settings to point at a local MariaDB server, started on
 * demand.
 */
package weaver.monitor.dbmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.dbmanager.service.ServiceFactory;
import weaver.monitor.dbmanager.util.DBUtil;

/**
 * Runs the database manager as a user does: its main in a JVM of its own, on a home laid out like
 * the monitor's (named e-monitor, as H2Service requires), answering the menu through standard input.
 */
public class DbManagerTest {
    /**
     * CSV header of monitoragent with CRLF line ends; each test appends one row, and its id and
     * alias show up in agents().
     */
    private static final String MONITORAGENT = "id,ip,port,agenttype,code,monitorstatus,alias,machine_id,is_container_deploy\r\n";

    /**
     * Absolute, because it is passed as -Dmonitor.home to the child JVM and built into JDBC URLs.
     */
    private File home;

    @Before
    public void layOutHome() throws Exception {
        // Deleted before every test, so each one starts with no database and no backups.
        home = new File("target/dbmanager-test/e-monitor").getAbsoluteFile();
        FileUtils.deleteDirectory(home);
        File classes = new File(home, "app/WEB-INF/classes");
        // Copied from the monitor module, relative to the working directory, so the child reads
        // the real datasource settings and schema.
        copy("002_monitor/src/main/resources/spring/core-datasource.xml", new File(classes, "spring/core-datasource.xml"));
        copy("002_monitor/src/main/resources/db/schema-h2.sql", new File(classes, "db/schema-h2.sql"));
        // the H2 console runs app/WEB-INF/lib/h2*.jar
        copy(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().getPath(),
                new File(home, "app/WEB-INF/lib/h2.jar"));
    }

    @Test
    public void menuListsTheCommandsAndExportWritesOneCsvPerTable() throws Exception {
        // Option 1 exports, then 0 exits.
        String out = run("1\n0\n");
        for (String name : new String[]{"导出数据", "导入CSV文件", "恢复数据库", "测试连接", "数据库控制台", "0. 退出"}) {
            assertTrue(name, out.contains(name));
        }
        File[] dated = new File(home, "db/bak").listFiles();
        // The home was emptied before the test, so the export is the only dated folder.
        assertEquals(1, dated.length);
        for (String table : new String[]{"rule_config", "machine_info", "monitoragent"}) {
            assertTrue(table, new File(dated[0], table + ".csv").isFile());
        }
        assertTrue(read(new File(dated[0], "monitoragent.csv")).startsWith("id,ip,port,agenttype"));

        // a table of the schema that the database lacks fails the export instead of passing it by
        try (Connection c = DriverManager.getConnection("jdbc:h2:file:" + home + "/db/monitordb;MODE=MYSQL;DATABASE_TO_LOWER=TRUE", "", "");
             Statement s = c.createStatement()) {
            // Dropped over a direct connection that uses the same URL options as the home
            // database.
            s.execute("drop table monitoragent");
        }
        out = run("1\n0\n");
        // The second export must report failure and name the missing table.
        assertTrue(out, out.contains("导出数据失败") && out.contains("monitoragent"));
    }

    @Test
    public void initDatabaseMakesTheTablesInTheServicesOwnDataSource() throws Exception {
        // Config reads monitor.home in this JVM, because the service runs here and not in a child
        // process.
        System.setProperty("monitor.home", home.getPath());
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its connections close, so the
        // check below sees the tables.
        DataSource external = new DriverManagerDataSource("jdbc:h2:mem:external;MODE=MYSQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1");
        try {
            ServiceFactory.createService(Config.getInstance(), external).initDatabase();
            assertEquals(Integer.valueOf(1), new JdbcTemplate(external).queryForObject(
                    "select count(*) from information_schema.tables where table_name = 'monitoragent'", Integer.class));
        } finally {
            // Releases the connections DBUtil keeps, so they do not carry over to other tests.
            DBUtil.closeConnections();
        }
    }

    @Test
    public void importLoadsOneCsvFileIntoItsTable() throws Exception {
        File csv = write("import/monitoragent.csv", MONITORAGENT + "7,127.0.0.7,8080,agent,,1,imported,1,0\r\n");
        // Option 2, then the CSV path, y to confirm, and 0 to exit.
        run("2\n" + csv.getPath() + "\ny\n0\n");
        // Only the row from the file is present, written as id:alias.
        assertEquals(Arrays.asList("7:imported"), agents());
    }

    @Test
    public void restoreTakesTheNewestDatedBackupAndNoChangesNothing() throws Exception {
        write("db/bak/2024-01-02/monitoragent.csv", MONITORAGENT + "2,127.0.0.2,8080,agent,,1,newest,1,0\r\n");
        write("db/bak/2024-01-01/monitoragent.csv", MONITORAGENT + "1,127.0.0.1,8080,agent,,1,older,1,0\r\n");
        // A folder whose name is not a date must be skipped even though it sorts last.
        write("db/bak/9999-not-a-date/monitoragent.csv", MONITORAGENT + "9,127.0.0.9,8080,agent,,1,not-a-date,1,0\r\n");
        write("import/monitoragent.csv", MONITORAGENT + "5,127.0.0.5,8080,agent,,1,current,1,0\r\n");
        // Imports one known row, so a restore can be told apart from no restore.
        run("2\n" + new File(home, "import/monitoragent.csv").getPath() + "\ny\n0\n");

        // Restore answered n: the chosen backup is named, but the data and the single database
        // file stay as they were.
        String out = run("3\nn\n0\n");
        assertTrue(out.contains("2024-01-02"));
        assertEquals(Arrays.asList("5:current"), agents());
        // Counts every file whose name starts with monitordb.mv.db.
        assertEquals(1, new File(home, "db").list((d, n) -> n.startsWith("monitordb.mv.db")).length);

        run("3\ny\n0\n");
        assertEquals(Arrays.asList("2:newest"), agents());
        // the old database file is kept aside
        assertEquals(2, new File(home, "db").list((d, n) -> n.startsWith("monitordb.mv.db")).length);
    }

    @Test
    public void connectionTestAnswers() throws Exception {
        // Option 4 tests the connection and must report H2 success.
        assertTrue(run("4\n0\n").contains("H2 Database 连接成功"));
    }

    @Test
    public void consoleRunsStatementsOnTheDatabase() throws Exception {
        // Option 5 opens the console; the output must show the column label and a one-row count,
        // and exit leaves it.
        String out = run("5\nselect count(*) as tables_found from information_schema.tables where table_name = 'rule_config';\nexit\n");
        assertTrue(out, out.contains("tables_found") && out.contains("(1 row"));
    }

    @Test
    public void restoreWorksWithMySqlSettingsAgainstMariaDb() throws Exception {
        // Needs a local server on port 3306 with a root login and no password.
        startMariaDbIfDown();
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "root", "");
             Statement s = c.createStatement()) {
            s.execute("CREATE DATABASE IF NOT EXISTS weaverops");
        }
        File xml = new File(home, "app/WEB-INF/classes/spring/core-datasource.xml");
        // Switches the driver, replaces the H2 file URL (up to the closing quote) with the MariaDB
        // one, and sets the username to root.
        String settings = read(xml).replace("org.h2.Driver", "org.mariadb.jdbc.Driver")
                .replaceAll("jdbc:h2:file:[^\"]*", "jdbc:mysql://127.0.0.1:3306/weaverops")
                .replace("name=\"username\" value=\"\"", "name=\"username\" value=\"root\"");
        Files.write(xml.toPath(), settings.getBytes(StandardCharsets.UTF_8));
        write("db/bak/2024-01-02/monitoragent.csv", MONITORAGENT + "3,127.0.0.3,8080,agent,,1,from-mysql-backup,1,0\r\n");

        // Tests the connection, then restores with y; no H2 file may appear under db.
        String out = run("4\n3\ny\n0\n");
        assertTrue(out.contains("MySQL Database 连接成功"));
        assertFalse(new File(home, "db/monitordb.mv.db").exists());
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/weaverops", "root", "");
             Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("select id, alias from monitoragent")) {
            assertTrue(rs.next());
            assertEquals("3:from-mysql-backup", rs.getString(1) + ":" + rs.getString(2));
            // The backup's single row, and nothing else, must be in the table.
            assertFalse(rs.next());
        }
        // UP_PACKAGEFILE is kept as the schema spells it: the next start sets up no table, the export carries its rows
        write("db/bak/2024-01-02/UP_PACKAGEFILE.csv", "pg_code,pg_file_name\r\npg1,a.zip\r\n");
        // A restore that includes the upper-case table, followed by an export that must not set up
        // tables again.
        run("3\ny\n0\n");
        assertFalse(run("1\n0\n").contains("正在初始化数据库表"));
        // Every folder except the backup one, which leaves only the export just written.
        File[] dated = new File(home, "db/bak").listFiles((d, n) -> !n.equals("2024-01-02"));
        assertTrue(read(new File(dated[0], "UP_PACKAGEFILE.csv")).contains("pg1,a.zip"));
    }

    /**
     * Reads monitoragent from the H2 file as id:alias, ordered by id.
     */
    private List<String> agents() throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:h2:file:" + home + "/db/monitordb;MODE=MYSQL;DATABASE_TO_LOWER=TRUE", "", "");
             Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("select id, alias from monitoragent order by id")) {
            while (rs.next()) {
                rows.add(rs.getString(1) + ":" + rs.getString(2));
            }
        }
        return rows;
    }

    private String run(String input) throws Exception {
        // Same classpath as the tests; stderr is merged into stdout so one stream holds all
        // output.
        Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                "-Dmonitor.home=" + home, DbManager.class.getName()).redirectErrorStream(true).start();
        // Closing stdin after the whole script lets the child see the end of input once its
        // answers run out.
        try (OutputStream in = p.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads to the end before waiting, so the child cannot stall on a full output pipe.
        try (InputStream from = p.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = from.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        // Fails the test if the child has not ended within two minutes.
        assertTrue(p.waitFor(2, TimeUnit.MINUTES));
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void startMariaDbIfDown() throws Exception {
        // Returns at once if the server already answers.
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "root", "")) {
            return;
        } catch (Exception down) {
            // Creates the socket directory and starts mariadbd in the background; --oknodo makes
            // the start succeed if it is already running.
            new ProcessBuilder("sh", "-c", "mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld; "
                    + "start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd").inheritIO().start().waitFor();
        }
        // Polls 60 times with 500 ms between tries, about 30 s, until a connection succeeds.
        for (int i = 0; i < 60; i++) {
            try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "root", "")) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(500);
            }
        }
    }

    /**
     * Writes UTF-8 text under home, creating missing parent folders, and returns the file.
     */
    private File write(String path, String content) throws Exception {
        File file = new File(home, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void copy(String from, File to) throws Exception {
        to.getParentFile().mkdirs();
        // Overwrites an existing target.
        Files.copy(Paths.get(from), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
