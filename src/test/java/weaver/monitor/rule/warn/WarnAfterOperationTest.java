package weaver.monitor.rule.warn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.netty.AgentChannelTest;
import weaver.monitor.rule.common.dfault.warn.MonitorAgentLoseWarning;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.scanRobot.ScanCheckService;
import weaver.stubs.agent.AgentStandIn;

/**
 * The jstack after-warning operation, and the agent-lost check against the agent stand-in.
 */
public class WarnAfterOperationTest {

    @Test
    public void agentLostWarnsForAMachineWithoutALiveAgentOnlyAndJstackDumpsThroughTheAgent() throws Exception {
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
            agent.sendData(liveIp, Collections.singletonMap("load", "0.1")).get(10, TimeUnit.SECONDS);
            assertEquals(false, lost(MachineInfoManager.getInstance().getMachineInfoByIp(liveIp)));

            // the jstack after-warning operation, through the agent: the server's java process is
            // the agent stand-in's JVM (this one)
            ServerInfo server = new ServerInfo();
            server.setServerName("weaver-test-service");
            server.setPid(Integer.valueOf(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]));
            server.setServerDir(new File("target/jstack-test").getAbsolutePath());
            server.setMachineInfo(MachineInfoManager.getInstance().getMachineInfoByIp(liveIp));
            String file = new ScanCheckService().createJstak(server);
            assertTrue(file.startsWith(server.getServerDir() + "/jstack/weaver-test-service_"));
            String dump = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
            assertTrue(dump, dump.contains("Full thread dump"));
        } finally {
            agent.close();
        }
    }

    private static Object lost(MachineInfo machine) {
        return new MonitorAgentLoseWarning().getData(null, Collections.singletonMap("machine_id", machine.getId()))
                .getWarnRawDataList().get(0).getData();
    }
}
