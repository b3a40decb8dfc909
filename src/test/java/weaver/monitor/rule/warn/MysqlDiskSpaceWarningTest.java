package weaver.monitor.rule.warn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.hutool.http.HttpRequest;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

/**
 * MysqlDiskSpaceWarning: the database of each E10 service comes from its datasource configuration in
 * Nacos (the Nacos stand-in, stubs/nacos) and is probed; a database that answers gives no entry.
 */
public class MysqlDiskSpaceWarningTest {

    private static Process nacos;
    private static JdbcTemplate jdbc;
    private static final File LOG = new File("target/nacos-standin-diskspace.log");
    private static final String URL = "jdbc:h2:mem:diskspace;MODE=MySQL";

    @BeforeClass
    public static void startNacos() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        nacos = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/nacos/NacosStandIn.java",
                String.valueOf(port)).redirectErrorStream(true).redirectOutput(LOG).start();
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/nacos/v1/console/health/liveness").openConnection();
                if (c.getResponseCode() == 200) {
                    break;
                }
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(300);
            }
        }
        jdbc = MonitorTestContext.get().getBean(JdbcTemplate.class);
        jdbc.update("update around_server set ip = ?, port = ?, username = ?, password = ? where type = ?",
                "127.0.0.1", String.valueOf(port), "nacos", "nacos", "nacos");
        HttpRequest publish = HttpRequest.post("http://127.0.0.1:" + port + "/nacos/v1/cs/configs")
                .form("dataId", "dsk-service-datasource.properties").form("group", "DEFAULT_GROUP")
                .form("content", "spring.datasource.url=" + URL + "\nspring.datasource.username=sa\nspring.datasource.password=\n");
        assertEquals("true", publish.execute().body());
        jdbc.update("insert into server_machine (id, server_type, server_name, machine_id, status, task_id, deleted, data_id,"
                + " server_port, install_path, enable) values ('dsk-sm', 'E10_MICRO', 'dsk-service', ?, 4, 'dsk-task', 0,"
                + " 'dsk-service-datasource.properties', '8093', '/opt/dsk', 1)", MachineInfoManager.MASTER_MACHINE_ID);
        // the H2 trigger trigger_insert_sm_s copies the row into server_info
    }

    @AfterClass
    public static void stopNacos() {
        nacos.destroy();
        jdbc.update("delete from server_machine where id='dsk-sm'");
        jdbc.update("delete from server_info where id='dsk-sm'");
        jdbc.update("update around_server set ip = ?, port = ?, username = ?, password = ? where type = ?",
                "127.0.0.1", "8848", "nacos", "nacos", "nacos");
    }

    @Test
    public void theServicesDatabaseFromNacosIsProbed() throws Exception {
        assertEquals(URL, UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("serverId", "dsk-sm")).get("url"));
        WarnRawDataList result = new MysqlDiskSpaceWarning().getData(null, new HashMap<>());
        // null would mean a service's configuration could not be read
        assertNotNull(result);
        assertTrue(result.getWarnRawDataList().isEmpty());
        assertTrue(FileUtils.readFileToString(LOG, StandardCharsets.UTF_8).contains("GET /nacos/v1/cs/configs /DEFAULT_GROUP/dsk-service-datasource.properties"));
    }
}
