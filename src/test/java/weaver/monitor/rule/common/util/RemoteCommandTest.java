package weaver.monitor.rule.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.netty.AgentChannelTest;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.util.UtilShell;
import weaver.stubs.agent.AgentStandIn;

/**
 * Commands and files on the machines: through the agent stand-in (HttpClient) and through ansible.
 */
public class RemoteCommandTest {

    static final String AGENT_IP = "127.0.0.3";

    static AgentStandIn agent;
    static String machineId;
    static String hostname;

    @BeforeClass
    public static void start() throws Exception {
        // Initialises the shared test context that MachineInfoManager and the calls below rely on.
        MonitorTestContext.get();
        machineId = machineOf(AGENT_IP);
        agent = AgentChannelTest.startAgent(AGENT_IP);
        // The agent runs in this JVM on this host, so hostname output from the machine must equal
        // the local kernel hostname; trim drops the file's trailing newline.
        hostname = new String(Files.readAllBytes(Paths.get("/proc/sys/kernel/hostname")), StandardCharsets.UTF_8).trim();
    }

    /**
     * Returns the machine id for an IP. When the lookup gives an empty id, it first registers the
     * IP as a linux machine with /tmp, so repeated calls for the same IP reuse one entry.
     */
    static String machineOf(String ip) {
        if (MachineInfoManager.getInstance().getMachineIdByIp(ip).isEmpty()) {
            MachineInfoManager.getInstance().addMachineInfo("linux", ip, "/tmp");
        }
        return MachineInfoManager.getInstance().getMachineIdByIp(ip);
    }

    @AfterClass
    public static void stop() throws Exception {
        agent.close();
    }

    @Test
    public void commandRunsOnTheMachineThroughItsAgent() {
        // Runs in directory "/", so pwd prints "/", and the shell evaluates $((6*7)) to 42; each
        // of the three output lines ends with a newline.
        String output = RemoteShellUtils.executeCommand("/", "cat /proc/sys/kernel/hostname; pwd; echo $((6*7))", "test", 60000L, machineId);
        assertEquals(hostname + "\n/\n42\n", output);
        // a machine without an agent gives no output
        assertNull(RemoteShellUtils.executeCommand("echo 1", "test", 60000L, machineOf("127.0.0.4")));
    }

    @Test
    public void fileSentToTheAgentIsReadBackAndNotOverwritten() throws Exception {
        File src = File.createTempFile("upload", ".txt");
        Files.write(src.toPath(), "first".getBytes(StandardCharsets.UTF_8));
        String dest = Files.createTempDirectory("agent-dest").toString();
        List<String> files = Collections.singletonList(src.getPath());
        // Sends the file with the flag false; the JSON answer is keyed by the source path, and
        // status "1" means the file was written.
        String answer = HttpClient.postUpdateSecurity(AGENT_IP, false, dest, files);
        assertEquals("1", JSON.parseObject(answer).getJSONObject(src.getPath()).getString("status"));
        assertEquals("first", RemoteFileUtil.read(dest + "/" + src.getName(), machineId));

        Files.write(src.toPath(), "second".getBytes(StandardCharsets.UTF_8));
        // The second send with false finds the file already there and answers "0"; only the send
        // with true after it replaces the content with "second".
        answer = HttpClient.postUpdateSecurity(AGENT_IP, false, dest, files);
        assertEquals("0", JSON.parseObject(answer).getJSONObject(src.getPath()).getString("status"));
        HttpClient.postUpdateSecurity(AGENT_IP, true, dest, files);
        assertEquals("second", RemoteFileUtil.read(dest + "/" + src.getName(), machineId));
    }

    @Test
    public void commandsRunThroughAnsible() throws Exception {
        // Skips rather than fails when ansible is absent.
        Assume.assumeTrue("ansible is installed (.ci/run installs it)", new File("/usr/bin/ansible").exists());
        XcShellResult result = XcShellUtils.doLinuxShellRemote2("127.0.0.1", "cat /proc/sys/kernel/hostname");
        assertTrue(result.isSuccess());
        assertEquals(hostname, result.getResult());

        // A failing command gives isSuccess false and carries its error text in getResult.
        result = XcShellUtils.doLinuxShellRemote2("127.0.0.1", "ls /no-such-dir");
        assertFalse(result.isSuccess());
        assertTrue(result.getResult(), result.getResult().contains("No such file"));

        // UtilShell's ansible path reads ansible's JSON answer (ansible.cfg set up by AnsibleConfig)
        File dir = new File(Files.createTempDirectory("ansible").toFile(), "made");
        // The test expects remoteMkdir to return false here and takes the directory on disk as the
        // outcome.
        assertFalse(UtilShell.getInstance().remoteMkdir("127.0.0.1", dir.getPath()));
        assertTrue(dir.isDirectory());
    }
}
