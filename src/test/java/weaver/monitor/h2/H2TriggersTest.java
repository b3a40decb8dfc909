/*
 * Checks the schema's H2 triggers through the shared context's JdbcTemplate. A row inserted into
 * server_machine must show up in server_info with its fields mapped, and updates to it must
 * follow. A change of serverstatus must add a row to server_info_update_status_time. One fixed id,
 * trg-1, is used and removed from all three tables after each test.
 */
package weaver.monitor.h2;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.manager.MachineInfoManager;

/**
 * The H2 triggers of the schema: a server_machine row is copied into server_info and kept in step
 * with it, and a change of a server's status is recorded in server_info_update_status_time.
 */
public class H2TriggersTest {

    private static JdbcTemplate jdbc;

    @BeforeClass
    public static void context() throws Exception {
        jdbc = MonitorTestContext.get().getBean(JdbcTemplate.class);
    }

    @After
    public void cleanUp() {
        // Cleans up the copies and the status record as well, since the triggers wrote them and
        // deleting the source row is not relied on to remove them.
        jdbc.update("delete from server_machine where id='trg-1'");
        jdbc.update("delete from server_info where id='trg-1'");
        jdbc.update("delete from server_info_update_status_time where id='trg-1'");
    }

    @Test
    public void serverMachineRowsAreCopiedAndStatusChangesRecorded() {
        // Status 4 on the master machine; the copy must map install_path to server_dir, keep
        // enable as the text "1", and set is_master_node and is_installed to 1.
        jdbc.update("insert into server_machine (id, server_type, server_name, machine_id, status, deleted, server_port,"
                + " install_path, enable) values ('trg-1', 'tomcat', 'trgServer', ?, 4, 0, '8081', '/opt/trg', 1)",
                MachineInfoManager.MASTER_MACHINE_ID);
        Map<String, Object> row = jdbc.queryForMap("select * from server_info where id='trg-1'");
        assertEquals("trgServer", row.get("server_name"));
        assertEquals(MachineInfoManager.MASTER_MACHINE_ID, row.get("machine_id"));
        assertEquals("/opt/trg", row.get("server_dir"));
        assertEquals("1", row.get("enable"));
        assertEquals(1, row.get("is_master_node"));
        assertEquals(1, row.get("is_installed"));

        // An update of the source row must reach the copy, with server_port landing in serverport.
        jdbc.update("update server_machine set server_port='8082', enable=0 where id='trg-1'");
        row = jdbc.queryForMap("select * from server_info where id='trg-1'");
        assertEquals("8082", row.get("serverport"));
        assertEquals("0", row.get("enable"));

        // Nothing is recorded before serverstatus changes; two status updates must leave exactly
        // one record.
        assertEquals(0, (int) jdbc.queryForObject("select count(*) from server_info_update_status_time where id='trg-1'", Integer.class));
        jdbc.update("update server_info set serverstatus=0 where id='trg-1'");
        jdbc.update("update server_info set serverstatus=1 where id='trg-1'");
        assertEquals(1, (int) jdbc.queryForObject("select count(*) from server_info_update_status_time where id='trg-1'", Integer.class));
    }
}
