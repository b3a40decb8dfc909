package weaver.monitor.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.util.PropUtil;

/**
 * The Nacos sync against the Nacos stand-in (stubs/nacos), which knows the user nacos/s3cret.
 */
public class NacosAuthSyncTest {

    private static Process nacos;
    private static int port;
    private static JdbcTemplate jdbcTemplate;
    private static NacosAuthSyncService service;
    /**
     * The config file the sync reads and writes, under the monitor's root path.
     */
    private static final File PARAM = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "app/config/paramConfig.properties");

    @BeforeClass
    public static void startNacos() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        nacos = startNacosStandIn(port, new File("target/nacos-standin.log"), "nacos:s3cret");
        jdbcTemplate = MonitorTestContext.get().getBean(JdbcTemplate.class);
        service = MonitorTestContext.get().getBean(NacosAuthSyncService.class);
    }

    /**
     * Starts the Nacos stand-in (stubs/nacos) on the port, its output into the log, and waits until it answers.
     */
    public static Process startNacosStandIn(int port, File log, String... users) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "stubs/nacos/NacosStandIn.java", String.valueOf(port)));
        command.addAll(Arrays.asList(users));
        // Output and errors both go to the log file, so the child's pipes are never left unread.
        Process nacos = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/nacos/v1/console/health/liveness").openConnection();
                if (c.getResponseCode() == 200) {
                    return nacos;
                }
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(300);
            }
        }
    }

    @AfterClass
    public static void stopNacos() {
        if (nacos != null) {
            nacos.destroy();
        }
        // the home's seed values again (schema-h2.sql)
        jdbcTemplate.update("update around_server set ip = ?, port = ?, username = ?, password = ? where type = ?",
                "127.0.0.1", "8848", "nacos", "nacos", "nacos");
        jdbcTemplate.update("delete from server_install_config where config_key = ?", "configSecretkey");
        PARAM.delete();
    }

    @Before
    public void pointAtStandIn() {
        // Each test starts with no config file and no secret key, then sets only what it needs.
        PARAM.delete();
        // Only the address and port are changed here; the username and password are set per test.
        jdbcTemplate.update("update around_server set ip = ?, port = ? where type = ?", "127.0.0.1", String.valueOf(port), "nacos");
        jdbcTemplate.update("delete from server_install_config where config_key = ?", "configSecretkey");
    }

    private void databaseCredentials(String user, String password) {
        jdbcTemplate.update("update around_server set username = ?, password = ? where type = ?", user, password, "nacos");
    }

    @Test
    public void workingDatabaseCredentialsAreWrittenToTheConfigFile() {
        // The database holds the working password and the file holds a wrong one, so the sync
        // should copy s3cret into the file and leave the database as it is.
        databaseCredentials("nacos", "s3cret");
        PropUtil.putSafeProperties(PARAM.getPath(), "username", "nacos");
        PropUtil.putSafeProperties(PARAM.getPath(), "password", "wrong");

        service.performSync();

        assertEquals("s3cret", PropUtil.getProperties(PARAM.getPath(), "password"));
        assertEquals("s3cret", jdbcTemplate.queryForObject("select password from around_server where type = 'nacos'", String.class));
    }

    @Test
    public void workingConfigCredentialsAreWrittenToTheDatabase() {
        // Here only the file's password works, so the sync copies it into the database.
        databaseCredentials("nacos", "old");
        PropUtil.putSafeProperties(PARAM.getPath(), "username", "nacos");
        PropUtil.putSafeProperties(PARAM.getPath(), "password", "s3cret");

        service.performSync();

        assertEquals("s3cret", jdbcTemplate.queryForObject("select password from around_server where type = 'nacos'", String.class));
    }

    @Test
    public void noWorkingCredentialsChangeNothing() {
        databaseCredentials("nacos", "bad1");
        PropUtil.putSafeProperties(PARAM.getPath(), "username", "nacos");
        PropUtil.putSafeProperties(PARAM.getPath(), "password", "bad2");

        service.performSync();

        assertEquals("bad2", PropUtil.getProperties(PARAM.getPath(), "password"));
        assertEquals("bad1", jdbcTemplate.queryForObject("select password from around_server where type = 'nacos'", String.class));
    }

    @Test
    public void encodedPasswordIsWrittenEnciphered() {
        databaseCredentials("nacos", "s3cret");
        // A secret key row, plus the decrypt switch and mode in the file, make the sync store the
        // password in enciphered form.
        jdbcTemplate.update("insert into server_install_config(config_key, config_value, deleted) values(?, ?, 0)", "configSecretkey", "k-123");
        PropUtil.putSafeProperties(PARAM.getPath(), "enableNacosPasswordDecrypt", "1");
        PropUtil.putSafeProperties(PARAM.getPath(), "mode", "2");

        service.performSync();

        String stored = PropUtil.getProperties(PARAM.getPath(), "password");
        // The file must not hold the plain password, yet ConfigFileManager must read it back as
        // s3cret.
        assertNotEquals("s3cret", stored);
        assertEquals("s3cret", ConfigFileManager.loadFromConfigFile().getPassword());
    }
}
