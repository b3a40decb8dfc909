/*
 * Loads ClearLogRule from its rule directory into the running monitor, lays out log files with
 * chosen modification times, and inserts server_log_manager rows for the master machine and for an
 * agent's machine. It then fires the rule's Quartz job once and checks which files are gone and
 * how next_clear_time moved. Rows with a null or past next clear time are cleared, and the row due
 * tomorrow is left alone. Everything created is removed in finally, including the loaded test
 * packages.
 */
package weaver.monitor.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.quartz.JobKey;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.core.RuleEngine;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.netty.AgentChannelTest;
import weaver.monitor.rule.clearLogRule.ClearLogRule;
import weaver.monitor.rule.scan.LoaderRule;
import weaver.monitor.rule.scan.ScannerRule;
import weaver.stubs.agent.AgentStandIn;

/**
 * ClearLogRule, loaded from its rule package and run by its job, clears the due rows of
 * server_log_manager on this machine (machine_info row MachineInfoManager.MASTER_MACHINE_ID) and
 * on a machine of an agent, through the agent (stand-in).
 */
public class ClearLogRuleTest {

    @Test
    public void dueRowsLoseOldLogsHereAndOnAnAgentsMachineAndGetTheirNextClearTime() throws Exception {
        ApplicationContext context = MonitorTestContext.get();
        // The rule's own rule.properties is read as UTF-8 and written with the class into a new
        // rule-clearLog directory under the scan path.
        String props = new String(Files.readAllBytes(new File("004_clearLogRule/src/main/rules/rule-clearLog/rule.properties").toPath()), "UTF-8");
        MonitorTestContext.ruleDir(MonitorTestContext.SCAN, "rule-clearLog", props, ClearLogRule.class);
        // The scanner runs before the loader so the new directory is found and then loaded.
        context.getBean(ScannerRule.class).process();
        context.getBean(LoaderRule.class).process();

        File logs = new File(MonitorTestContext.RULES, "logs");
        File due = new File(logs, "due");
        File later = new File(logs, "later");
        // 10 × 24 × 3600 × 1000 = 864,000,000 ms back, older than the rows' 7d range, so these
        // files qualify by age.
        long old = System.currentTimeMillis() - 10 * 24 * 3600 * 1000L;
        File oldLog = touch(new File(due, "app-1.log"), old);
        // Under due, only app-1.log is both old and matching *.log; app-2.log is too new and
        // notes.txt fails the pattern.
        File newLog = touch(new File(due, "app-2.log"), System.currentTimeMillis());
        File oldTxt = touch(new File(due, "notes.txt"), old);
        // Old and matching, but its row is not due until tomorrow, so it must survive.
        File notDue = touch(new File(later, "app-1.log"), old);
        File unsetOld = touch(new File(logs, "unset/app-1.log"), old);
        // The agent machine's files have a space in their names, and only the old one may go.
        File agentOld = touch(new File(logs, "agent/app 1.log"), old);
        File agentNew = touch(new File(logs, "agent/app 2.log"), System.currentTimeMillis());
        String agentIp = "127.0.0.24";
        if (MachineInfoManager.getInstance().getMachineIdByIp(agentIp).isEmpty()) {
            MachineInfoManager.getInstance().addMachineInfo("linux", agentIp, "/tmp");
        }
        // The agent joins before the rows exist, so the job finds it connected when it reaches
        // that machine's row.
        AgentStandIn agent = AgentChannelTest.startAgent(agentIp);

        JdbcTemplate jdbc = context.getBean(JdbcTemplate.class);
        // Each row clears *.log files older than 7d, with a 1d check cycle and a clear time of
        // 02:30.
        String insert = "INSERT INTO server_log_manager (machine_id, log_path, file_name, clear_time_range, check_cycle, clear_time, next_clear_time, enable) VALUES (?, ?, '*.log', '7d', '1d', '02:30', ?, 1)";
        // a row without a next clear time counts as due
        jdbc.update(insert, MachineInfoManager.MASTER_MACHINE_ID, unsetOld.getParent(), null);
        // A minute in the past makes this row due.
        jdbc.update(insert, MachineInfoManager.MASTER_MACHINE_ID, due.getPath(), new Timestamp(System.currentTimeMillis() - 60000));
        Timestamp tomorrow = new Timestamp(System.currentTimeMillis() + 24 * 3600 * 1000L);
        jdbc.update(insert, MachineInfoManager.MASTER_MACHINE_ID, later.getPath(), tomorrow);
        // The agent's row is keyed by its machine id, looked up by ip.
        jdbc.update(insert, MachineInfoManager.getInstance().getMachineIdByIp(agentIp), agentOld.getParent(), new Timestamp(System.currentTimeMillis() - 60000));
        try {
            // The job is fired by hand, with the rule class's name as its key in group COMMON,
            // instead of waiting for its schedule.
            context.getBean(RuleEngine.class).getScheduler().triggerJob(JobKey.jobKey(ClearLogRule.class.getName(), "COMMON"));
            // Waits up to 200 × 100 ms = 20 s for both old files to vanish; the extra 500 ms gives
            // the row updates time to follow.
            for (int i = 0; i < 200 && (oldLog.exists() || agentOld.exists()); i++) {
                Thread.sleep(100);
            }
            Thread.sleep(500);
            assertFalse(oldLog.exists() || unsetOld.exists());
            assertTrue(newLog.exists() && oldTxt.exists() && notDue.exists());
            assertFalse(agentOld.exists());
            assertTrue(agentNew.exists());

            Date next = jdbc.queryForObject("SELECT next_clear_time FROM server_log_manager WHERE log_path=?", Timestamp.class, due.getPath());
            Calendar expected = Calendar.getInstance();
            expected.add(Calendar.DAY_OF_MONTH, 1);
            // A due row gets tomorrow's date at the 02:30 clear time, one 1d cycle ahead of a run
            // made today.
            assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(expected.getTime()) + " 02:30", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(next));
            // The row that was not due keeps its timestamp exactly.
            assertEquals(tomorrow, jdbc.queryForObject("SELECT next_clear_time FROM server_log_manager WHERE log_path=?", Timestamp.class, later.getPath()));
            // The row without a next clear time ends with the same new time as the due row.
            assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(next), new SimpleDateFormat("yyyy-MM-dd HH:mm").format(
                    jdbc.queryForObject("SELECT next_clear_time FROM server_log_manager WHERE log_path=?", Timestamp.class, unsetOld.getParent())));
        } finally {
            agent.close();
            // The path prefix matches all four inserted rows.
            jdbc.update("DELETE FROM server_log_manager WHERE log_path LIKE ?", logs.getPath() + "%");
            FileUtils.deleteDirectory(logs);
            MonitorTestContext.forgetTestPackages();
        }
    }

    private static File touch(File file, long modified) throws Exception {
        // Creates the file and any missing parent directories; setLastModified must succeed or the
        // age checks would mean nothing.
        FileUtils.touch(file);
        assertTrue(file.setLastModified(modified));
        return file;
    }
}
