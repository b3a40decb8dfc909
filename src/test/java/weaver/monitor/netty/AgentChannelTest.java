package weaver.monitor.netty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.rule.common.serverOperation.MonitorAgentStatusHelper;
import weaver.stubs.agent.AgentStandIn;

/**
 * The agents' TCP channel of the running monitor, with the agent stand-in on 127.0.0.2: joining,
 * heartbeats, callbacks, files, and frames that are not packets.
 */
public class AgentChannelTest {

    /**
     * The port comes from the server.tcp.port system property, with 9099 as the default.
     */
    static final int TCP_PORT = Integer.getInteger("server.tcp.port", 9099);
    static final String AGENT_IP = "127.0.0.2";

    static AgentStandIn agent;
    static MachineInfo machine;

    @BeforeClass
    public static void startAgent() throws Exception {
        MonitorTestContext.get();
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(AGENT_IP);
        // An unknown address yields an empty id, so the machine row is added only when it is
        // missing, which keeps repeated runs from duplicating it.
        if (machineId.isEmpty()) {
            MachineInfoManager.getInstance().addMachineInfo("linux", AGENT_IP, "/tmp");
        }
        machine = MachineInfoManager.getInstance().getMachineInfoByIp(AGENT_IP);
        agent = startAgent(AGENT_IP);
    }

    /** an agent stand-in at ip that has joined the monitor (its monitoragent row exists) */
    public static AgentStandIn startAgent(String ip) throws Exception {
        // Port 0 is passed; the port actually used is read back through httpPort().
        AgentStandIn a = new AgentStandIn(ip, 0);
        a.startHttp();
        a.connect("127.0.0.1", TCP_PORT);
        // The row appears some time after the join, so its ID, ip:httpPort, is polled instead of
        // read once.
        a.join();
        // on a home kept from an earlier run the row exists already, with that run's port
        waitFor(() -> (ip + ":" + a.httpPort()).equals(MonitorAgentManager.getInstance().getAgentByIp(ip).get("ID")));
        return a;
    }

    @AfterClass
    public static void stopAgent() throws Exception {
        agent.close();
    }

    @Test
    public void heartbeatSetsTheAgentOfItsMachineOnlineAndIsAnswered() throws Exception {
        // The future completes with the monitor's reply, and a heartbeat reply carries a
        // callBackByte key.
        JSONObject answer = agent.sendData(AGENT_IP, Collections.singletonMap("load", "0.1")).get(10, TimeUnit.SECONDS);
        assertTrue(answer.containsKey("callBackByte"));
        Map<String, Object> row = MonitorAgentManager.getInstance().getAgentByMachineId(machine.getId());
        assertEquals(AGENT_IP + ":" + agent.httpPort(), row.get("ID"));
        // The online state may lag the answered heartbeat, so it is polled.
        waitFor(() -> !MonitorAgentStatusHelper.checkAgentLose(machine));
    }

    @Test(expected = TimeoutException.class)
    public void dataFromAnAddressWithoutAgentIsRefused() throws Exception {
        agent.sendData("127.0.0.9", Collections.singletonMap("load", "0.1")).get(3, TimeUnit.SECONDS);
    }

    @Test
    public void fileSentOverTheChannelLandsWhole() throws Exception {
        // 12 frames of 8192 bytes and a last one of a single byte
        byte[] content = new byte[98_305];
        // 12 × 8192 = 98,304, so the one extra byte forces a final frame of length 1; seed 5 makes
        // the bytes the same on every run.
        new Random(5).nextBytes(content);
        content[0] = 1; // not the magic number
        File src = File.createTempFile("agent-file", ".bin");
        Files.write(src.toPath(), content);
        File destDir = Files.createTempDirectory("receive").toFile();
        // The future's Long result must equal the file's length.
        assertEquals(content.length, (long) agent.sendFile(src, destDir.getPath(), "landed.bin").get(30, TimeUnit.SECONDS));
        File dest = new File(destDir, "landed.bin");
        // The file can still be growing when the future completes, so its size is polled before
        // the bytes are compared.
        waitFor(() -> dest.length() == content.length);
        assertArrayEquals(content, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void filesOfTwoAgentsAtOnceLandApart() throws Exception {
        // A second joined agent on another address sends at the same time as the first.
        AgentStandIn second = startAgent("127.0.0.11");
        try {
            File destDir = Files.createTempDirectory("receive").toFile();
            byte[][] contents = {new byte[60_000], new byte[70_000]};
            File[] sources = new File[2];
            for (int i = 0; i < 2; i++) {
                new Random(i).nextBytes(contents[i]);
                contents[i][0] = 1; // not the magic number
                sources[i] = File.createTempFile("agent-file", ".bin");
                Files.write(sources[i].toPath(), contents[i]);
            }
            // The first transfer is started but not awaited, so both are in flight together and
            // their chunks must not mix.
            CompletableFuture<Long> first = agent.sendFile(sources[0], destDir.getPath(), "first.bin");
            second.sendFile(sources[1], destDir.getPath(), "second.bin").get(30, TimeUnit.SECONDS);
            first.get(30, TimeUnit.SECONDS);
            String[] names = {"first.bin", "second.bin"};
            for (int i = 0; i < 2; i++) {
                File dest = new File(destDir, names[i]);
                int length = contents[i].length;
                // The >= lets the wait end once the file is full; the byte comparison then catches
                // any extra bytes.
                waitFor(() -> dest.length() >= length);
                assertArrayEquals(contents[i], Files.readAllBytes(dest.toPath()));
            }
        } finally {
            second.close();
        }
    }

    @Test
    public void frameWithWrongMagicNumberIsNoPacket() throws Exception {
        byte[] join = ("{\"ip\":\"127.0.0.8\",\"monitorId\":\"127.0.0.8:1\"}").getBytes(StandardCharsets.UTF_8);
        try (Socket socket = new Socket("127.0.0.1", TCP_PORT)) {
            // The wrong magic number must make the monitor drop the frame without joining anyone.
            socket.getOutputStream().write(frame(0x0BADF00D, join, join.length));
            // The pause lets the monitor read the frame before the socket closes.
            Thread.sleep(1000);
        }
        startAgent("127.0.0.7").close();
        assertTrue(MonitorAgentManager.getInstance().getAgentByIp("127.0.0.8").isEmpty());
    }

    @Test
    public void truncatedFrameIsNoPacket() throws Exception {
        byte[] join = ("{\"ip\":\"127.0.0.6\",\"monitorId\":\"127.0.0.6:1\"}").getBytes(StandardCharsets.UTF_8);
        try (Socket socket = new Socket("127.0.0.1", TCP_PORT)) {
            // The last 10 JSON bytes are withheld while both size fields count the full payload,
            // so the frame never completes.
            socket.getOutputStream().write(frame(0x12345678, join, join.length - 10));
            Thread.sleep(1000);
        }
        startAgent("127.0.0.5").close();
        assertTrue(MonitorAgentManager.getInstance().getAgentByIp("127.0.0.6").isEmpty());
    }

    /** a join packet's frame with the given magic number, of which only sent bytes of the JSON go out */
    private static byte[] frame(int magic, byte[] json, int sent) throws Exception {
        // The payload is the 4-byte magic, a single byte 4, and the JSON.
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(payload);
        data.writeInt(magic);
        data.writeByte(4);
        data.write(json);
        // For the 44-byte join JSON here, the payload is 4 + 1 + 44 = 49 and length is 49 + 4 =
        // 53; a single written byte encodes it because it is under 128.
        int length = payload.size() + 4;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(length); // varint32 of a length under 128
        new DataOutputStream(frame).writeInt(payload.size());
        // Only the magic, the byte and sent JSON bytes go out, so a smaller sent leaves the frame
        // shorter than both declared sizes.
        frame.write(payload.toByteArray(), 0, 4 + 1 + sent);
        return frame.toByteArray();
    }

    /**
     * A condition that may throw, polled by waitFor.
     */
    public interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Rechecks every 200 ms and fails with "timed out" at the first false check after 15 s; an
     * exception from the check propagates at once.
     */
    public static void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            assertFalse("timed out", System.currentTimeMillis() > end);
            Thread.sleep(200);
        }
    }
}
