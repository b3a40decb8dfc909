package weaver.monitor.rule.warn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.hutool.http.HttpRequest;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.dfault.warn.MysqlDiskSpaceWarning;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.warn.WarnLevel;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.sync.NacosAuthSyncTest;

/**
 * MysqlDiskSpaceWarning: the database of each E10 service comes from its datasource configuration in
 * Nacos (the Nacos stand-in, stubs/nacos) and is probed; a database that answers gives no entry, one whose disk
 * tables are full (MariaDB) a warning.
 */
public class MysqlDiskSpaceWarningTest {

    private static Process nacos;
    private static JdbcTemplate jdbc;
    private static final File LOG = new File("target/nacos-standin-diskspace.log");
    private static final String URL = "jdbc:h2:mem:diskspace;MODE=MySQL";
    /** MariaDB, whose internal temporary tables of this session may take 1 KB on disk: a long statement fills them. */
    private static final String FULL_URL = "jdbc:mysql://127.0.0.1:3306/test?sessionVariables=tmp_disk_table_size=1024";

    @BeforeClass
    public static void startNacos() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        nacos = NacosAuthSyncTest.startNacosStandIn(port, LOG);
        jdbc = MonitorTestContext.get().getBean(JdbcTemplate.class);
        jdbc.update("update around_server set ip = ?, port = ?, username = ?, password = ? where type = ?",
                "127.0.0.1", String.valueOf(port), "nacos", "nacos", "nacos");
        HttpRequest publish = HttpRequest.post("http://127.0.0.1:" + port + "/nacos/v1/cs/configs")
                .form("dataId", "dsk-service-datasource.properties").form("group", "DEFAULT_GROUP")
                .form("content", "spring.datasource.url=" + URL + "\nspring.datasource.username=sa\nspring.datasource.password=\n");
        assertEquals("true", publish.execute().body());
        publish = HttpRequest.post("http://127.0.0.1:" + port + "/nacos/v1/cs/configs")
                .form("dataId", "dsk-full-datasource.properties").form("group", "DEFAULT_GROUP")
                .form("content", "spring.datasource.url=" + FULL_URL + "\nspring.datasource.username=root\nspring.datasource.password=\n");
        assertEquals("true", publish.execute().body());
        // Both rows sit on the master machine, and each data_id equals one of the dataIds just
        // published.
        jdbc.update("insert into server_machine (id, server_type, server_name, machine_id, status, task_id, deleted, data_id,"
                + " server_port, install_path, enable) values ('dsk-sm', 'E10_MICRO', 'dsk-service', ?, 4, 'dsk-task', 0,"
                + " 'dsk-service-datasource.properties', '8093', '/opt/dsk', 1), ('dsk-full', 'E10_MICRO', 'dsk-full', ?, 4, 'dsk-task', 0,"
                + " 'dsk-full-datasource.properties', '8094', '/opt/dsk-full', 1)", MachineInfoManager.MASTER_MACHINE_ID, MachineInfoManager.MASTER_MACHINE_ID);
        // the H2 trigger trigger_insert_sm_s copies the rows into server_info
    }

    @AfterClass
    public static void stopNacos() {
        nacos.destroy();
        jdbc.update("delete from server_machine where id in ('dsk-sm', 'dsk-full')");
        jdbc.update("delete from server_info where id in ('dsk-sm', 'dsk-full')");
        jdbc.update("update around_server set ip = ?, port = ?, username = ?, password = ? where type = ?",
                "127.0.0.1", "8848", "nacos", "nacos", "nacos");
    }

    @Test
    public void theServicesDatabasesFromNacosAreProbedAndAFullOneWarns() throws Exception {
        // Looks up dsk-sm's datasource config by serverId and expects the H2 URL published for it.
        assertEquals(URL, UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("serverId", "dsk-sm")).get("url"));
        // A 60,000-character literal makes the long statement that the FULL_URL comment describes.
        char[] pad = new char[60000];
        Arrays.fill(pad, 'y');
        try (Connection busy = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "")) {
            Thread statement = new Thread(() -> {
                try (Statement st = busy.createStatement()) {
                    // SLEEP(10) keeps the statement running on the server for up to ten seconds
                    // while the check runs; the error raised after the abort below is swallowed.
                    st.executeQuery("SELECT SLEEP(10), '" + new String(pad) + "'");
                } catch (Exception ignored) {
                }
            });
            statement.start();
            // Gives the statement a second to reach the server before the check starts.
            Thread.sleep(1000);
            WarnRawDataList result = new MysqlDiskSpaceWarning().getData(null, new HashMap<>());
            // null would mean a service's configuration could not be read; the H2 database answers
            assertNotNull(result);
            // Only dsk-full gives an entry; the H2 database answers and adds none.
            assertEquals(1, result.getWarnRawDataList().size());
            WarnRawData full = result.getWarnRawDataList().get(0);
            assertEquals("数据库磁盘已满，请立即检查！", full.getData());
            assertEquals(WarnLevel.HIGH, full.getWarnLevel());
            assertEquals("127.0.0.1", full.getIp());
            // Aborts the connection so the sleeping statement ends now instead of running out its
            // ten seconds.
            busy.abort(Runnable::run);
        }
        assertTrue(FileUtils.readFileToString(LOG, StandardCharsets.UTF_8).contains("GET /nacos/v1/cs/configs /DEFAULT_GROUP/dsk-service-datasource.properties"));
    }
}
