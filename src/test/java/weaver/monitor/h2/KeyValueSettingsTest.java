/*
 * Checks MonitorKeyValueManager against the key_value table: a key starts unset, can be written
 * twice, and reads back the last value. The test key is deleted after each test.
 */
package weaver.monitor.h2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.manager.MonitorKeyValueManager;

/**
 * The settings table through MonitorKeyValueManager (KeyValueMapper).
 */
public class KeyValueSettingsTest {

    private static JdbcTemplate jdbc;

    @BeforeClass
    public static void context() throws Exception {
        jdbc = MonitorTestContext.get().getBean(JdbcTemplate.class);
    }

    @After
    public void cleanUp() {
        jdbc.update("delete from key_value where m_key='trg.key'");
    }

    @Test
    public void settingsAreWrittenAndReadBack() {
        MonitorKeyValueManager settings = MonitorKeyValueManager.getInstance();
        assertNull(settings.getValue("trg.key"));
        assertTrue(settings.updateKeyValue("trg.key", "a"));
        assertTrue(settings.updateKeyValue("trg.key", "b"));
        assertEquals("b", settings.getValue("trg.key"));
        // Two writes of the same key leave one row, so the second write updates instead of
        // inserting.
        assertEquals(1, (int) jdbc.queryForObject("select count(*) from key_value where m_key='trg.key'", Integer.class));
    }
}
