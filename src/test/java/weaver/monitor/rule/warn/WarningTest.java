package weaver.monitor.rule.warn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.hutool.core.date.DateUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.warn.WarnOption;
import weaver.monitor.rule.common.warn.WarnInfoDTO;
import weaver.monitor.rule.common.warn.WarnLevel;
import weaver.monitor.rule.common.warn.common.WarnCheckTimeHelper;
import weaver.monitor.rule.warnRule.WarningRule;
import weaver.monitor.util.PropUtil;
import weaver.stubs.webhook.WebhookStandIn;

/**
 * The warning rule runs the checks of the warning options; warnings go over the webhook channel to
 * the webhook stand-in. MySQL checks against this machine's MariaDB (log_bin off by default); Oracle,
 * SQL Server and DM checks against H2 in their compatibility modes.
 */
public class WarningTest {

    /**
     * Emptied before each test and after the class; rows in other tables are deleted by the tests
     * that write them.
     */
    private static final String[] TABLES = {"warn_center_option", "monitor_datasource", "warn_center_way",
            "warn_center_webhook_config", "warning_message_ban", "warning_message", "mysqlseting", "secondev_config"};

    private static JdbcTemplate jdbc;
    private static WebhookStandIn webhook;
    private static Connection oracle;
    private static Connection sqlserver;
    private static Connection dm;

    @BeforeClass
    public static void start() throws Exception {
        jdbc = MonitorTestContext.get().getBean(JdbcTemplate.class);
        // Port 0 picks a free port, read back through getPort for the webhook URL.
        webhook = new WebhookStandIn(0);
        webhook.start();
        // The options' URLs name the same in-memory database mem:oracle, so the checks see the
        // tables created here while this connection keeps it open.
        oracle = DriverManager.getConnection("jdbc:h2:mem:oracle;MODE=Oracle;DB_CLOSE_DELAY=-1", "sa", "");
        run(oracle, "CREATE TABLE dba_data_files(tablespace_name VARCHAR(50), bytes BIGINT)",
                "CREATE TABLE dba_free_space(tablespace_name VARCHAR(50), bytes BIGINT)",
                "CREATE TABLE dba_users(username VARCHAR(50), account_status VARCHAR(50), expiry_date TIMESTAMP)");
        sqlserver = DriverManager.getConnection("jdbc:h2:mem:msdb;MODE=MSSQLServer;DB_CLOSE_DELAY=-1", "sa", "");
        // The sys and dbo schemas must exist before tables go into them; master and ecology are
        // the two listed databases.
        run(sqlserver, "CREATE SCHEMA sys", "CREATE SCHEMA dbo",
                "CREATE TABLE sys.databases(name VARCHAR(100), database_id INT)",
                "CREATE TABLE dbo.backupset(database_name VARCHAR(100), backup_finish_date DATETIME, type CHAR(1))",
                "CREATE TABLE sys.dm_db_log_space_usage(used_log_space_in_percent DECIMAL(10,2))",
                "INSERT INTO sys.databases VALUES ('master', 1), ('ecology', 5)");
        // DM is imitated with H2's Oracle mode in a database of its own.
        dm = DriverManager.getConnection("jdbc:h2:mem:dm;MODE=Oracle;DB_CLOSE_DELAY=-1", "sa", "");
        run(dm, "CREATE TABLE dba_tables(owner VARCHAR(50), table_name VARCHAR(50), last_analyzed TIMESTAMP)");
    }

    @AfterClass
    public static void stop() throws Exception {
        webhook.stop();
        clean();
        jdbc.update("DELETE FROM server_info WHERE id = 'warn-test-secondev'");
    }

    @Before
    public void reset() {
        clean();
        webhook.clear();
        // Clears per-check time state so each test begins at its first check.
        WarnCheckTimeHelper.resetAll();
        // way1 is the only channel, and every option made by option() refers to it.
        jdbc.update("INSERT INTO warn_center_way (id, name, type, enable) VALUES ('way1', 'ops group', 'webhook', 1)");
        jdbc.update("INSERT INTO warn_center_webhook_config (id, way_id, url) VALUES ('hook1', 'way1', ?)",
                "http://127.0.0.1:" + webhook.getPort() + "/webhook/ops");
    }

    private static void clean() {
        for (String table : TABLES) {
            jdbc.update("DELETE FROM " + table);
        }
    }

    // ---- the engine, the push and its throttle, the ban ----

    @Test
    public void aWarningReachesTheWebhookOnceAndABannedOneNever() throws Exception {
        // 95.5 % of the log in use is above the high limit 85.
        run(sqlserver, "DELETE FROM sys.dm_db_log_space_usage", "INSERT INTO sys.dm_db_log_space_usage VALUES (95.5)");
        WarnOption option = option("SqlServerLogNumWarning", 2, "sqlserver", "jdbc:h2:mem:msdb;MODE=MSSQLServer");
        WarningRule rule = new WarningRule();
        // Makes the current minute the check time, so the SQL Server log check is due when
        // process() runs.
        atCheckTime();
        rule.process();
        waitForMessages(1);
        String content = webhook.received().get(0).getJSONObject("body").getJSONObject("text").getString("content");
        assertTrue(content, content.contains("事务日志：95.5"));
        // the sent message is recorded with its channel once the channel took it
        int recorded = 0;
        // Polls up to 50 × 100 ms = 5 s, since the record is written only after the channel took
        // the message.
        for (int i = 0; i < 50 && recorded == 0; i++) {
            Thread.sleep(100);
            recorded = jdbc.queryForObject("SELECT COUNT(*) FROM warning_message WHERE warn_way = 'way1'", Integer.class);
        }
        assertEquals(1, recorded);

        // a repeat within the option's interval (an hour) is held back
        WarnCheckTimeHelper.resetAll();
        atCheckTime();
        rule.process();
        // Leaves time for a send to arrive if one were made; the count must stay at 1.
        Thread.sleep(2500);
        assertEquals(1, webhook.received().size());

        // banned: filter key = type + ip (category 0 uses neither server nor ip) + "_" + channel
        jdbc.update("UPDATE warn_center_option SET id = 'opt-banned' WHERE id = ?", option.getId());
        jdbc.update("INSERT INTO warning_message_ban (id, filter_key) VALUES ('ban1', 'opt-banned_way1')");
        WarnCheckTimeHelper.resetAll();
        atCheckTime();
        rule.process();
        Thread.sleep(2500);
        assertEquals(1, webhook.received().size());
    }

    @Test
    public void aDeadAddressKeepsTheWarningFromNoOtherAddressOfItsChannel() throws Exception {
        jdbc.update("DELETE FROM warn_center_webhook_config");
        // The dead address is listed first, so a failure on it must not stop the send to hook1
        // after it.
        jdbc.update("INSERT INTO warn_center_webhook_config (id, way_id, url) VALUES ('hook0', 'way1', 'http://127.0.0.1:1/dead'), ('hook1', 'way1', ?)",
                "http://127.0.0.1:" + webhook.getPort() + "/webhook/ops");
        run(sqlserver, "DELETE FROM sys.dm_db_log_space_usage", "INSERT INTO sys.dm_db_log_space_usage VALUES (95.5)");
        WarnOption option = option("SqlServerLogNumWarning", 2, "sqlserver", "jdbc:h2:mem:msdb;MODE=MSSQLServer");
        // an option of its own, not held back by the throttle of another test's warning
        jdbc.update("UPDATE warn_center_option SET id = 'opt-dead' WHERE id = ?", option.getId());
        atCheckTime();
        new WarningRule().process();
        waitForMessages(1);
    }

    @Test
    public void checkTimes() throws Exception {
        String now = DateUtil.format(new Date(), "HH:mm");
        // A time that cannot be now: 12:00 when now is 00:xx, otherwise 00:00, which also covers
        // now being 00:00.
        String other = now.startsWith("00") ? "12:00" : "00:00";
        assertFalse(WarnCheckTimeHelper.shouldCheck("T1", other));
        // The padded time still matches, so shouldCheck must trim it.
        assertTrue(WarnCheckTimeHelper.shouldCheck("T2", " " + now + " "));
        // active: checked again at the hours 0, 3, ... 21, an hour after the last check
        WarnCheckTimeHelper.updateWarningStatus("T2", true);
        assertFalse(WarnCheckTimeHelper.shouldCheck("T2", other));
        Object status = statusOf("T2");
        // lastCheckTime is private, so it is set through reflection.
        Field last = status.getClass().getDeclaredField("lastCheckTime");
        last.setAccessible(true);
        // Two hours ago is more than the one-hour gap, so only the hour rule decides.
        last.setLong(status, System.currentTimeMillis() - 2 * 3600000L);
        // 24-hour clock: at 15:xx, 15 % 3 = 0 and a check is due; at 16:xx it is not.
        boolean checkHour = DateUtil.hour(new Date(), true) % 3 == 0;
        assertEquals(checkHour, WarnCheckTimeHelper.shouldCheck("T2", other));
        // recovered: back to the default time
        WarnCheckTimeHelper.updateWarningStatus("T2", false);
        assertFalse(WarnCheckTimeHelper.shouldCheck("T2", other));
    }

    // ---- the checks ----

    @Test
    public void mysqlBinLogOff() throws Exception {
        // No mysqlseting row yet, so there is no database to check and no warning.
        WarnOption option = option("MysqlBinLogWarning", 1, "mysql", null);
        assertEquals(0, check(option).size());
        mysqlSetting();
        // With the row for the local server on 3306, log_bin off gives one HIGH warning.
        List<WarnInfoDTO> warnings = check(option);
        assertEquals(1, warnings.size());
        assertEquals(WarnLevel.HIGH, warnings.get(0).getWarnLevel());
    }

    @Test
    public void mysqlBinLogFormat() throws Exception {
        WarnOption option = option("MysqlBinLogFormatWarning", 1, "mysql", null);
        mysqlSetting();
        assertEquals(0, check(option).size());
        // Changes the server-wide format for this check only; the finally block sets MIXED again
        // for later tests.
        mariadb("SET GLOBAL binlog_format = 'STATEMENT'");
        try {
            assertEquals(1, check(option).size());
        } finally {
            mariadb("SET GLOBAL binlog_format = 'MIXED'");
        }
    }

    @Test
    public void mysqlLog() throws Exception {
        WarnOption option = option("MysqlLogWarning", 1, "mysql", null);
        assertEquals(0, check(option).size());
        mysqlSetting();
        WarnCheckTimeHelper.resetAll();
        List<WarnInfoDTO> warnings = check(option);
        assertEquals(1, warnings.size());
        assertTrue(warnings.get(0).getWarnContent(), warnings.get(0).getWarnContent().contains("binLog没有开启"));
    }

    @Test
    public void oracleTableSpace() throws Exception {
        WarnOption option = option("OracleTableSpaceUsedWarning", 2, "oracle", "jdbc:h2:mem:oracle;MODE=Oracle");
        run(oracle, "DELETE FROM dba_data_files", "DELETE FROM dba_free_space",
                "INSERT INTO dba_data_files VALUES ('USERS', 1000)", "INSERT INTO dba_free_space VALUES ('USERS', 500)");
        // 1000 bytes in total and 500 free means 50 % used, under the low limit 60, so there is no
        // warning.
        assertEquals(0, check(option).size());
        // 100 free of 1000 means 90 % used, over the high limit 85, so the warning is HIGH.
        run(oracle, "UPDATE dba_free_space SET bytes = 100");
        WarnCheckTimeHelper.resetAll();
        List<WarnInfoDTO> warnings = check(option);
        assertEquals(1, warnings.size());
        assertEquals(WarnLevel.HIGH, warnings.get(0).getWarnLevel());
    }

    @Test
    public void oracleUserOverTime() throws Exception {
        WarnOption option = option("OracleUserOverTimeWarning", 3, "oracle", "jdbc:h2:mem:oracle;MODE=Oracle");
        // Expires in 60 days, beyond both 30-day limits, so there is no warning.
        run(oracle, "DELETE FROM dba_users", "INSERT INTO dba_users VALUES ('APP', 'OPEN', SYSDATE + 60)");
        assertEquals(0, check(option).size());
        // Expires in 20 days, within the middle limit 30 but not the high limit 7, so the warning
        // is MID and names the user.
        run(oracle, "INSERT INTO dba_users VALUES ('ECOLOGY', 'OPEN', SYSDATE + 20)");
        WarnCheckTimeHelper.resetAll();
        List<WarnInfoDTO> warnings = check(option);
        assertEquals(1, warnings.size());
        assertEquals(WarnLevel.MID, warnings.get(0).getWarnLevel());
        assertTrue(warnings.get(0).getWarnContent().contains("ECOLOGY"));
    }

    @Test
    public void sqlServerBackup() throws Exception {
        WarnOption option = option("SqlServerBackupWarning", 1, "sqlserver", "jdbc:h2:mem:msdb;MODE=MSSQLServer");
        // No backup recorded gives one warning.
        run(sqlserver, "DELETE FROM dbo.backupset");
        assertEquals(1, check(option).size());
        // A type 'D' backup of ecology finished now clears the warning.
        run(sqlserver, "INSERT INTO dbo.backupset VALUES ('ecology', CURRENT_TIMESTAMP, 'D')");
        WarnCheckTimeHelper.resetAll();
        assertEquals(0, check(option).size());
    }

    @Test
    public void sqlServerLogNum() throws Exception {
        WarnOption option = option("SqlServerLogNumWarning", 2, "sqlserver", "jdbc:h2:mem:msdb;MODE=MSSQLServer");
        // 10 % used is under the low limit 60.
        run(sqlserver, "DELETE FROM sys.dm_db_log_space_usage", "INSERT INTO sys.dm_db_log_space_usage VALUES (10)");
        assertEquals(0, check(option).size());
        // 80 % lies between the middle limit 70 and the high limit 85, so the warning is MID.
        run(sqlserver, "UPDATE sys.dm_db_log_space_usage SET used_log_space_in_percent = 80");
        WarnCheckTimeHelper.resetAll();
        List<WarnInfoDTO> warnings = check(option);
        assertEquals(1, warnings.size());
        assertEquals(WarnLevel.MID, warnings.get(0).getWarnLevel());
    }

    @Test
    public void dmLastAnalyzed() throws Exception {
        WarnOption option = option("DMLastAnalyzedWarning", 3, "dm", "jdbc:h2:mem:dm;MODE=Oracle");
        // A table analyzed one day ago gives no warning.
        run(dm, "DELETE FROM dba_tables", "INSERT INTO dba_tables VALUES ('ECOLOGY', 'HRMRESOURCE', SYSDATE - 1)");
        assertEquals(0, check(option).size());
        // A table last analyzed 40 days ago gives a warning that names it.
        run(dm, "INSERT INTO dba_tables VALUES ('ECOLOGY', 'WORKFLOW_BASE', SYSDATE - 40)");
        WarnCheckTimeHelper.resetAll();
        List<WarnInfoDTO> warnings = check(option);
        assertEquals(1, warnings.size());
        assertTrue(warnings.get(0).getWarnContent().contains("WORKFLOW_BASE"));
    }

    @Test
    public void secondevServerFiles() throws Exception {
        // MERGE with KEY (id) inserts or updates, so a rerun does not fail on an existing row.
        jdbc.update("MERGE INTO server_info (id, machine_id, server_name, servertype, serverport, enable) "
                + "KEY (id) VALUES ('warn-test-secondev', ?, 'weaver-secondev-service', 'E10_MICRO', '8060', '1')",
                MachineInfoManager.MASTER_MACHINE_ID);
        WarnOption option = option("SecServerFileWarning", 3, "h2", null);
        // The key is the prefix sec_ plus the machine IP; 'n' gives no warning, and 'y' gives one
        // for 127.0.0.1.
        jdbc.update("INSERT INTO secondev_config (datakey, datavalue) VALUES ('sec_127.0.0.1', 'n')");
        assertEquals(0, check(option).size());
        jdbc.update("UPDATE secondev_config SET datavalue = 'y'");
        List<WarnInfoDTO> warnings = check(option);
        assertEquals(1, warnings.size());
        assertEquals("127.0.0.1", warnings.get(0).getIp());
    }

    @Test
    public void aHealthyContainerCheckWarnsNot() throws Exception {
        // its no-warning answer (false) under a text result type
        assertEquals(0, check(option("ContainerStatusWarning", 3, "h2", null)).size());
    }

    @Test
    public void theOracleSqlServerAndDmUrlsHaveDrivers() {
        // Port 1 on loopback, so each connection attempt should fail.
        for (String url : new String[]{"jdbc:oracle:thin:@127.0.0.1:1:orcl", "jdbc:sqlserver://127.0.0.1:1", "jdbc:dm://127.0.0.1:1"}) {
            try {
                DriverManager.getConnection(url, "sa", "").close();
                // Reached only if a connection opened, which fails the test.
                fail(url);
            } catch (SQLException e) {
                // Any failure other than a missing driver passes, which shows a driver for each
                // URL prefix is on the classpath.
                assertFalse(url + ": " + e.getMessage(), e.getMessage().contains("No suitable driver"));
            }
        }
    }

    // ---- helpers ----

    /**
     * An enabled option over the webhook channel (an hour between repeats) whose data source names
     * the check; limits: high 85, middle 70, low 60 (days for the Oracle users: 7, 30, 30).
     */
    private static WarnOption option(String check, int resultType, String type, String url) {
        // Ids derive from the check name, so each check gets one option and one datasource; the
        // before-each cleanup removes both.
        String id = "opt-" + check;
        jdbc.update("INSERT INTO monitor_datasource (id, name, type, class_name, url, username, password, result_type) "
                + "VALUES (?, '127.0.0.1-1433', ?, ?, ?, 'sa', '', ?)", "ds-" + check, type,
                "weaver.monitor.rule.common.dfault.warn." + check, url, resultType);
        boolean days = check.startsWith("OracleUser");
        jdbc.update("INSERT INTO warn_center_option (id, warn_name, datasource_id, category, warn_way_id, high_limit_value, "
                + "middle_limit_value, low_limit_value, high_frequency, middle_frequency, low_frequency, enable) "
                + "VALUES (?, ?, ?, 0, 'way1', ?, ?, ?, 3600, 3600, 3600, 1)", id, check, "ds-" + check,
                days ? 7 : 85, days ? 30 : 70, days ? 30 : 60);
        WarnOption option = new WarnOption();
        option.setId(id);
        // SqlServerLog checks get the name whose text the first test expects in the webhook
        // content; other options use the check name.
        option.setWarnName(check.startsWith("SqlServerLog") ? "事务日志" : check);
        // The row gets the same name, because process() reads options from the table, not from
        // this object.
        jdbc.update("UPDATE warn_center_option SET warn_name = ? WHERE id = ?", option.getWarnName(), id);
        option.setDatasourceId("ds-" + check);
        option.setCategory(0);
        option.setWarnWayId("way1");
        option.setHighLimitValue(new BigDecimal(days ? 7 : 85));
        option.setMiddleLimitValue(new BigDecimal(days ? 30 : 70));
        option.setLowLimitValue(new BigDecimal(days ? 30 : 60));
        return option;
    }

    /**
     * Runs the option's check at its check time (the checks run at a set minute of the day).
     */
    private static List<WarnInfoDTO> check(WarnOption option) throws Exception {
        // If the minute changed between writing the check time and running the check, the check
        // may have been skipped, so it runs once more; the second attempt returns whatever it got.
        for (int attempt = 0; ; attempt++) {
            String minute = atCheckTime();
            // Clears check-time state so a check made by an earlier call cannot keep this one from
            // running.
            WarnCheckTimeHelper.resetAll();
            List<WarnInfoDTO> warnings = new WarningRule().check(option);
            if (minute.equals(DateUtil.format(new Date(), "HH:mm")) || attempt > 0) {
                return warnings;
            }
        }
    }

    private static String atCheckTime() {
        // HH:mm, the form in which each check's time is stored.
        String minute = DateUtil.format(new Date(), "HH:mm");
        // Properties file in the monitor app's configuration directory that holds each check's
        // time of day.
        String file = new File(RuntimeUtil.getMonitorAppConf(), "warnCheck.properties").getAbsolutePath();
        for (String check : new String[]{"MysqlBinLogWarning", "MysqlBinLogFormatWarning", "MysqlLogWarning",
                "OracleTableSpaceUsedWarning", "OracleUserOverTimeWarning", "SqlServerBackupWarning",
                "SqlServerLogNumWarning", "DMLastAnalyzedWarning"}) {
            // Sets the time for every listed check, not only the one under test, so the engine
            // tests find the SQL Server log check due as well.
            PropUtil.writeProperties(file, "warn.check.time." + check, minute);
        }
        // Returned so check() can detect a minute rollover.
        return minute;
    }

    private static void mysqlSetting() {
        // Points the MySQL checks at the local server on 3306 as root with an empty password;
        // without this row they have nothing to check.
        jdbc.update("INSERT INTO mysqlseting (id, url, mysqlname, sourceIP, name, paw) "
                + "VALUES ('m1', 'jdbc:mysql://127.0.0.1:3306/test', '127.0.0.1-3306', '127.0.0.1', 'root', '')");
    }

    private static void mariadb(String sql) throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "")) {
            run(conn, sql);
        }
    }

    /**
     * Runs the statements in order on one Statement, which is closed afterwards.
     */
    private static void run(Connection conn, String... sqls) throws Exception {
        try (Statement statement = conn.createStatement()) {
            for (String sql : sqls) {
                statement.execute(sql);
            }
        }
    }

    private static void waitForMessages(int count) throws InterruptedException {
        // Waits up to 100 × 100 ms = 10 s; the exact-count assertion also fails if more messages
        // arrived.
        for (int i = 0; i < 100 && webhook.received().size() < count; i++) {
            Thread.sleep(100);
        }
        assertEquals(count, webhook.received().size());
    }

    @SuppressWarnings("unchecked")
    private static Object statusOf(String name) throws Exception {
        Field field = WarnCheckTimeHelper.class.getDeclaredField("warnCheckStatusMap");
        field.setAccessible(true);
        return ((Map<String, Object>) field.get(null)).get(name);
    }
}
