/*
 * Saves three SQL execution log rows for a fresh task through the SqlExecuteLogMapper bean, then
 * reads them back by task, server and file name, updates one, and pages through them. It checks
 * that an over-long message is stored shortened with a length marker. It also checks that saving a
 * row that was read back updates it, and that paging counts three rows as two pages of two.
 */
package weaver.monitor.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.upgrade.domain.SqlExecuteLog;
import weaver.monitor.upgrade.infrastructure.mapper.SqlExecuteLogMapper;

/**
 * The record of the SQL scripts an upgrade ran (UP_SQLEXECUTELOG) through the monitor's SqlExecuteLogMapper bean:
 * saved, shortened when too long, read by task, updated by id and paged by file name.
 */
public class SqlExecuteLogMapperTest {

    @Test
    public void recordsAndReadsExecutedScripts() throws Exception {
        SqlExecuteLogMapper mapper = MonitorTestContext.get().getBean(SqlExecuteLogMapper.class);
        // nanoTime makes the task id unique, so rows from earlier runs on the same database are
        // not counted.
        String task = "task-" + System.nanoTime();
        for (int i = 0; i < 3; i++) {
            SqlExecuteLog log = new SqlExecuteLog();
            log.setTaskId(task);
            log.setServerId("srv1");
            log.setSqlFileName(task + "_" + i + ".sql");
            log.setSqlFilePath("/sql/" + task + "_" + i + ".sql");
            log.setDbName("eteams");
            // Only the first row gets a 600-character message, built from 600 null chars turned
            // into 'm'.
            log.setMessage(i == 0 ? new String(new char[600]).replace('\0', 'm') : "ok");
            assertTrue(mapper.save2Em(log));
        }

        List<SqlExecuteLog> logs = mapper.getListInEm(task, "srv1", task + "_0.sql");
        assertEquals(1, logs.size());
        SqlExecuteLog first = logs.get(0);
        assertTrue(first.getMessage().endsWith("--length(600)"));
        // The stored message has 519 characters in all: the 13-character marker --length(600) plus
        // 506 kept from the original message.
        assertEquals(519, first.getMessage().length());

        first.setErrCount(2);
        first.setMessage("failed twice");
        // The row read back carries its id, so this save updates it instead of inserting a fourth
        // row, as the count of 3 below confirms.
        assertTrue(mapper.save2Em(first));
        SqlExecuteLog updated = mapper.queryInEm(task, null, null, task + "_0.sql").get(0);
        assertEquals(2, updated.getErrCount());
        assertEquals("failed twice", updated.getMessage());
        assertEquals(3, mapper.getListInEm(task, null, null).size());

        // Page 2 with a page size of 2 over 3 rows gives two pages, and the last page holds one
        // row.
        PageInfo<SqlExecuteLog> page = mapper.querySqlRecord(task, 2, 2);
        assertEquals(Integer.valueOf(3), page.getTotalSize());
        assertEquals(Integer.valueOf(2), page.getTotalPage());
        assertEquals(1, page.getContent().size());
    }
}
