/*
 * Tests the work done around warnings: MonitorAgentLoseWarning and NfsWarning against AgentStandIn
 * instances on loopback aliases, and the after-warning operations that a queued warning starts.
 * The after-operation test builds a directory of logs and starts a running java process. It writes
 * rows for log cleanup, for the server and for three after-operations, then pushes one HIGH
 * warning through WarningSharedResource. It polls the file system afterwards, because the
 * operations run on another thread. Each test deletes the rows it inserted and closes the agent it
 * started in a finally block.
 */
package weaver.monitor.rule.warn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.netty.AgentChannelTest;
import weaver.monitor.rule.common.dfault.warn.MonitorAgentLoseWarning;
import weaver.monitor.rule.common.dfault.warn.NfsWarning;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.warn.WarnOption;
import weaver.monitor.rule.common.scanRobot.ScanCheckService;
import weaver.monitor.rule.common.ui.UITestSupport;
import weaver.monitor.rule.common.warn.WarnInfoDTO;
import weaver.monitor.rule.common.warn.WarnLevel;
import weaver.monitor.rule.common.warn.WarningConsumer.WarningSharedResource;
import weaver.stubs.agent.AgentStandIn;

/**
 * The after-warning operations (log cleanup, jstack), and the agent-lost and NFS checks against the agent stand-in.
 */
public class WarnAfterOperationTest {

    @Test
    public void agentLostWarnsForAMachineWithoutALiveAgentOnlyAndJstackDumpsThroughTheAgent() throws Exception {
        // Initialises the test context before MachineInfoManager is used, since this test may run
        // first.
        MonitorTestContext.get();
        String lostIp = "127.0.0.19";
        if (MachineInfoManager.getInstance().getMachineIdByIp(lostIp).isEmpty()) {
            MachineInfoManager.getInstance().addMachineInfo("linux", lostIp, "/tmp");
        }
        assertEquals(true, lost(MachineInfoManager.getInstance().getMachineInfoByIp(lostIp)));

        String liveIp = "127.0.0.18";
        if (MachineInfoManager.getInstance().getMachineIdByIp(liveIp).isEmpty()) {
            MachineInfoManager.getInstance().addMachineInfo("linux", liveIp, "/tmp");
        }
        AgentStandIn agent = AgentChannelTest.startAgent(liveIp);
        try {
            // Sends one metric and waits up to 10 s for delivery, so the machine has shown a live
            // agent before the check runs.
            agent.sendData(liveIp, Collections.singletonMap("load", "0.1")).get(10, TimeUnit.SECONDS);
            assertEquals(false, lost(MachineInfoManager.getInstance().getMachineInfoByIp(liveIp)));

            // the jstack after-warning operation, through the agent: the server's java process is
            // the agent stand-in's JVM (this one)
            ServerInfo server = new ServerInfo();
            server.setServerName("weaver-test-service");
            // The runtime name has the form pid@host, so the part before "@" is this JVM's pid and
            // the dump target is this very process.
            server.setPid(Integer.valueOf(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]));
            server.setServerDir(new File("target/jstack-test").getAbsolutePath());
            server.setMachineInfo(MachineInfoManager.getInstance().getMachineInfoByIp(liveIp));
            // Returns the dump file's path under the server directory as jstack/<serverName>_…; it
            // is read from local disk because the agent runs on this host.
            String file = new ScanCheckService().createJstak(server);
            assertTrue(file.startsWith(server.getServerDir() + "/jstack/weaver-test-service_"));
            String dump = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
            // A thread dump printed by jstack starts with the "Full thread dump" header.
            assertTrue(dump, dump.contains("Full thread dump"));
        } finally {
            agent.close();
        }
    }

    @Test
    public void aQueuedWarningClearsItsMachinesOldLogsAndDumpsItsJavaServer() throws Exception {
        UITestSupport.start();
        JdbcTemplate jdbc = UITestSupport.jdbc();
        File work = new File("target/after-operation").getAbsoluteFile();
        // Starts from an empty directory so files from an earlier run cannot disturb the checks
        // below.
        FileUtils.deleteDirectory(work);
        File oldLog = new File(work, "logs/app-1.log");
        File newLog = new File(work, "logs/app-2.log");
        FileUtils.touch(oldLog);
        FileUtils.touch(newLog);
        // 10*24*3600 = 864,000, times 1000L = 864,000,000 ms as a long, so ten days back. That is
        // older than the '7d' range, so only app-1.log qualifies for removal.
        assertTrue(oldLog.setLastModified(System.currentTimeMillis() - 10 * 24 * 3600 * 1000L));
        // a java server of this machine whose command line holds its directory
        File serverDir = new File(work, "weaver-aop-service");
        FileUtils.writeStringToFile(new File(serverDir, "Sleep.java"),
                "public class Sleep { public static void main(String[] a) throws Exception { Thread.sleep(60000); } }", StandardCharsets.UTF_8);
        // Java's single-file source launcher runs Sleep.java for 60 s; its command line contains
        // serverDir's path, the directory given for server_info row aop-srv.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", new File(serverDir, "Sleep.java").getPath()).start();
        // Cleanup rule on the master machine for *.log files in the logs directory older than
        // seven days.
        jdbc.update("INSERT INTO server_log_manager (machine_id, log_path, file_name, clear_time_range, enable) VALUES (?, ?, '*.log', '7d', 1)",
                MachineInfoManager.MASTER_MACHINE_ID, oldLog.getParent());
        jdbc.update("INSERT INTO server_info (id, machine_id, server_name, servertype, server_dir, enable) VALUES ('aop-srv', ?,"
                + " 'weaver-aop-service', 'E10_MICRO', ?, '1')", MachineInfoManager.MASTER_MACHINE_ID, serverDir.getPath());
        // Three after-operations for option opt-aop: clearLog (type 1) and jstack (type 3) are
        // enabled for high warnings only, while lowOnly (also type 1) is enabled for low warnings
        // only.
        jdbc.update("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_high, operation_middle,"
                + " operation_low, operation_type, enable) VALUES ('aop-1', 'opt-aop', 'clearLog', 1, 0, 0, 1, 1),"
                + " ('aop-3', 'opt-aop', 'jstack', 1, 0, 0, 3, 1), ('aop-low', 'opt-aop', 'lowOnly', 0, 0, 1, 1, 1)");
        try {
            Thread.sleep(1500);
            WarnOption option = new WarnOption();
            option.setId("opt-aop");
            WarnInfoDTO warning = new WarnInfoDTO();
            warning.setWarnOption(option);
            warning.setWarnLevel(WarnLevel.HIGH);
            warning.setMachineInfo(MachineInfoManager.getInstance().getLocalMachine());
            // Queues the warning for its consumer; the operations run asynchronously, hence the
            // polling below.
            WarningSharedResource.pushOp(warning);

            File jstack = new File(serverDir, "jstack");
            // Polls up to 150 × 100 ms = 15 s until the old log is gone and the jstack directory
            // holds a file; list() is null while that directory does not yet exist.
            for (int i = 0; i < 150 && (oldLog.exists() || jstack.list() == null || jstack.list().length == 0); i++) {
                Thread.sleep(100);
            }
            // The fresh log must survive, so age decided the removal, not the pattern alone.
            assertTrue(!oldLog.exists() && newLog.exists());
            // one cleanup: the operation of the low level does not run for a high warning
            assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM operationlog WHERE operation_name = 'autoClearLog'"
                    + " AND ip = '127.0.0.1'", Integer.class).intValue());
            File[] dumps = jstack.listFiles();
            // Exactly one dump, since jstack is configured once for the option.
            assertEquals(1, dumps.length);
            assertTrue(dumps[0].getName().startsWith("weaver-aop-service_"));
            // Gives the dump time to finish being written before its content is checked.
            Thread.sleep(1000);
            String dump = FileUtils.readFileToString(dumps[0], StandardCharsets.UTF_8);
            // Sleep.main in the stack shows the dump is of the launched server, not of this JVM.
            assertTrue(dump, dump.contains("Full thread dump") && dump.contains("Sleep.main"));
        } finally {
            // Kills the 60-second process even when an assertion failed.
            server.destroyForcibly();
            jdbc.update("DELETE FROM server_log_manager WHERE log_path = ?", oldLog.getParent());
            jdbc.update("DELETE FROM server_info WHERE id = 'aop-srv'");
            jdbc.update("DELETE FROM warn_center_after_operation WHERE option_id = 'opt-aop'");
            // Removes the cleanup entries too, so the count of 1 above holds on a rerun.
            jdbc.update("DELETE FROM operationlog WHERE operation_name = 'autoClearLog'");
        }
    }

    @Test
    public void nfsWarnsForAnUnmountedDirectoryButNotOnItsNfsServer() throws Exception {
        JdbcTemplate jdbc = UITestSupport.jdbc();
        String ip = "127.0.0.18";
        if (MachineInfoManager.getInstance().getMachineIdByIp(ip).isEmpty()) {
            MachineInfoManager.getInstance().addMachineInfo("linux", ip, "/tmp");
        }
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(ip);
        // A live agent for the machine under check; it is closed in the finally block.
        AgentStandIn agent = AgentChannelTest.startAgent(ip);
        // One service on the checked machine and one on the master machine.
        jdbc.update("INSERT INTO server_info (id, machine_id, server_name, servertype, enable) VALUES ('nfs-a', ?, 'weaver-nfs-service',"
                + " 'E10_MICRO', '1'), ('nfs-b', ?, 'weaver-nfs-service', 'E10_MICRO', '1')", machineId, MachineInfoManager.MASTER_MACHINE_ID);
        // Status 0 for the local path /mnt/nfs-test, with an nfs_ip that differs from the checked
        // machine's own IP.
        jdbc.update("INSERT INTO nfs_setting (id, local_path, local_machine_id, nfs_ip, status, enable) VALUES (9001, '/mnt/nfs-test', ?,"
                + " '192.0.2.250', 0, 1)", machineId);
        try {
            Map<String, Object> conditions = Collections.singletonMap("machine_id", machineId);
            assertEquals("本地目录:/mnt/nfs-test未挂载nfs!", new NfsWarning().getData(null, conditions).getWarnRawDataList().get(0).getData());
            // Status 1 with auto_mount_status 1 gives no warning, and getData returns null rather
            // than an empty list.
            jdbc.update("UPDATE nfs_setting SET status = 1, auto_mount_status = 1 WHERE id = 9001");
            assertNull(new NfsWarning().getData(null, conditions));
            // the machine that serves the share gets no warning, and its settings are switched off
            jdbc.update("UPDATE nfs_setting SET status = 0, nfs_ip = ? WHERE id = 9001", ip);
            assertNull(new NfsWarning().getData(null, conditions));
            assertEquals(0, jdbc.queryForObject("SELECT enable FROM nfs_setting WHERE id = 9001", Integer.class).intValue());
        } finally {
            agent.close();
            jdbc.update("DELETE FROM server_info WHERE id IN ('nfs-a', 'nfs-b')");
            jdbc.update("DELETE FROM nfs_setting WHERE id = 9001");
        }
    }

    /**
     * Runs MonitorAgentLoseWarning for one machine id and returns the data of its first entry:
     * true for a lost agent, false for a live one. A null result or an empty list throws here.
     */
    private static Object lost(MachineInfo machine) {
        return new MonitorAgentLoseWarning().getData(null, Collections.singletonMap("machine_id", machine.getId()))
                .getWarnRawDataList().get(0).getData();
    }
}
