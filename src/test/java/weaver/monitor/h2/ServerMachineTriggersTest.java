package weaver.monitor.h2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.manager.MonitorKeyValueManager;

/**
 * The H2 triggers of the schema: a server_machine row is copied into server_info on insert and kept
 * in step on update; a change of server_info's status is timed in server_info_update_status_time.
 * And the settings table through MonitorKeyValueManager (KeyValueMapper).
 */
public class ServerMachineTriggersTest {

    private static JdbcTemplate jdbc;

    @BeforeClass
    public static void context() throws Exception {
        jdbc = MonitorTestContext.get().getBean(JdbcTemplate.class);
    }

    @After
    public void cleanUp() {
        jdbc.update("delete from server_machine where id='trg-sm'");
        jdbc.update("delete from server_info where id='trg-sm'");
        jdbc.update("delete from server_info_update_status_time where id='trg-sm'");
        jdbc.update("delete from key_value where m_key='trg.key'");
    }

    @Test
    public void serverMachineIsCopiedIntoServerInfoAndStatusChangesAreTimed() {
        jdbc.update("insert into server_machine (id, server_type, server_name, machine_id, status, task_id, deleted, server_port,"
                + " install_path, enable) values ('trg-sm', 'E10_MICRO', 'trg-service', '1', 4, 'trg-task', 0, '8091', '/opt/trg', 1)");
        Map<String, Object> row = jdbc.queryForMap("select * from server_info where id='trg-sm'");
        assertEquals("trg-service", row.get("server_name"));
        assertEquals("8091", row.get("serverport"));
        assertEquals("1", row.get("enable"));
        assertEquals(1, row.get("is_installed"));
        assertTrue(String.valueOf(row.get("start_server_sh")).startsWith("/opt/trg"));

        // an install that is no longer in status 4 disables the copy
        jdbc.update("update server_machine set status=3, server_port='8092' where id='trg-sm'");
        row = jdbc.queryForMap("select * from server_info where id='trg-sm'");
        assertEquals("0", row.get("enable"));
        assertEquals(3, row.get("install_status"));
        assertEquals("8092", row.get("serverport"));

        // from the unknown status (-1) nothing is timed; a real change is
        jdbc.update("update server_info set serverstatus=0 where id='trg-sm'");
        assertEquals(0, (int) jdbc.queryForObject("select count(*) from server_info_update_status_time where id='trg-sm'", Integer.class));
        jdbc.update("update server_info set serverstatus=3 where id='trg-sm'");
        assertEquals(1, (int) jdbc.queryForObject("select count(*) from server_info_update_status_time where id='trg-sm'", Integer.class));
    }

    @Test
    public void settingsAreWrittenAndReadBack() {
        MonitorKeyValueManager settings = MonitorKeyValueManager.getInstance();
        assertNull(settings.getValue("trg.key"));
        assertTrue(settings.updateKeyValue("trg.key", "a"));
        assertTrue(settings.updateKeyValue("trg.key", "b"));
        assertEquals("b", settings.getValue("trg.key"));
        assertEquals(1, (int) jdbc.queryForObject("select count(*) from key_value where m_key='trg.key'", Integer.class));
    }
}
