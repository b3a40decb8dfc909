/*
 * Exercises the upgrade tools behind /cd/upgrade with the admin token: the database test, sharding
 * info, nginx maintenance mode on front servers, the online package download and the AI licence
 * query. start() brings up the UI support, registers a machine and launches an agent process for
 * it, then launches two small HTTP servers as child Java processes on free ports and points the
 * core.updateRule and core.license system properties at them. Every request goes through tools(),
 * which prefixes the type and sends Host maint.example, the host the maintenance redirect later
 * contains; long-running tools are polled with waitWhile. front() builds nginx front installs on
 * disk and records them in server_info.
 */
package weaver.monitor.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import weaver.monitor.rule.common.ui.UITestSupport;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.netty.AgentChannelTest;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.stubs.agent.AgentStandIn;

/**
 * The upgrade tools through the UI entry (/cd/upgrade, type ..._uptools_..., UpToolsController):
 * the database test against MariaDB, the sharding info, the maintenance mode on the front servers'
 * nginx, the online-upgrade download from the update-server stand-in and the AI licence from the
 * licence-server stand-in.
 */
public class UpToolsTest {

    /**
     * Address of the machine registered in start() and served by the agent process; a front placed
     * here is handled through that agent.
     */
    static final String IP = "127.0.0.31";
    /**
     * An upstream and two server blocks: maintenance mode must change only the listen 80 block,
     * redirecting it and dropping proxy_pass, and turning it off must bring back this exact text.
     */
    static final String WEAPP = "upstream app { server 127.0.0.1:9081; }\n"
            + "server {\n    listen 80;\n    server_name demo.example;\n    location / { proxy_pass http://app; }\n}\n"
            + "server {\n    listen 9081;\n    location / { root html; }\n}\n";

    static MockMvc mvc;
    static String token;
    static Process agent;
    static JdbcTemplate jdbc;
    /**
     * Temporary root holding, per front id, the install folder, its conf.d/weapp.conf and the
     * restarts log.
     */
    static File fronts;
    static Process updateServer;
    static Process licenseServer;
    /**
     * Folder served by the update server; packages placed in its onlineUpg subfolder are offered
     * for download.
     */
    static File upgDir;

    @BeforeClass
    public static void start() throws Exception {
        // the UI entry as the browser uses it (security chain, rule-ui loaded, the admin's token)
        UITestSupport.start();
        mvc = UITestSupport.mvc();
        token = UITestSupport.token();
        jdbc = UITestSupport.jdbc();
        // The machine is registered before the agent joins, so the agent can be matched to it by
        // IP.
        UITestSupport.addMachine(IP);
        agent = agentProcess(IP);
        fronts = Files.createTempDirectory("up-fronts").toFile();
        // Removed so the maintenance info starts with no saved notice.
        new File(GCONSTUClient.upgradeMaintenanceNoticePath).delete();

        upgDir = Files.createTempDirectory("up-server").toFile();
        new File(upgDir, "onlineUpg").mkdirs();
        int port = freePort();
        updateServer = standIn("stubs/update-server/UpdateServer.java", String.valueOf(port), upgDir.getPath(), "100000");
        // Set after the server process starts but before any tool call reads it.
        System.setProperty("core.updateRule.serverUrl", "http://127.0.0.1:" + port + "/");
        // Blocks until the server accepts connections, so the first tool call does not race its
        // startup.
        waitPort(port);
        int licensePort = freePort();
        licenseServer = standIn("stubs/license-server/LicenseServer.java", String.valueOf(licensePort));
        System.setProperty("core.license.serverUrl", "http://127.0.0.1:" + licensePort + "/");
        waitPort(licensePort);
    }

    @AfterClass
    public static void stop() throws Exception {
        agent.destroy();
        updateServer.destroy();
        licenseServer.destroy();
        // Front rows are keyed by the fixed ids front() uses, so only the test's own rows are
        // deleted.
        jdbc.update("DELETE FROM server_info WHERE id IN ('up-front-a','up-front-b')");
    }

    /**
     * Runs the given arguments with the java binary of the running JVM; the child writes into the
     * test's own console through inheritIO.
     */
    static Process standIn(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        System.arraycopy(args, 0, cmd, 1, args.length);
        return new ProcessBuilder(cmd).inheritIO().start();
    }

    /** the agent stand-in at ip as a program of its own, joined to the monitor */
    static Process agentProcess(String ip) throws Exception {
        // A free port for the agent's HTTP side; together with the IP it forms the agent ID waited
        // on below.
        String port = String.valueOf(freePort());
        // The class path comes from surefire.test.class.path when set, else java.class.path; the
        // monitor port defaults to 9099 when server.tcp.port is not set.
        Process p = standIn("-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                AgentStandIn.class.getName(), "--monitor", "127.0.0.1:" + Integer.getInteger("server.tcp.port", 9099), "--ip", ip, "--http-port", port);
        AgentChannelTest.waitFor(() -> (ip + ":" + port).equals(MonitorAgentManager.getInstance().getAgentByIp(ip).get("ID")));
        return p;
    }

    static int freePort() throws Exception {
        // Port 0 lets the operating system pick a free port; the socket is closed again before the
        // number is returned.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Retries a connection every 200 ms and rethrows the last connection error once 30 seconds
     * have passed.
     */
    static void waitPort(int port) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(200);
            }
        }
    }

    /**
     * Extra params come as name/value pairs; an odd count makes params[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    static JSONObject tools(String type, String... params) throws Exception {
        MockHttpServletRequestBuilder b = post("/cd/upgrade").header("token", token).header("Host", "maint.example")
                .param("type", "emonitorUp_uptools_" + type);
        for (int i = 0; i < params.length; i += 2) b.param(params[i], params[i + 1]);
        // Decoded as UTF-8 so the Chinese text in answers compares correctly.
        return JSON.parseObject(mvc.perform(b).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * a front server (nginx) whose weapp.conf is conf.d/weapp.conf beside its install path; its
     * stop.sh and start.sh write into restarts beside it
     */
    static File front(String id, String machineIp, String weapp) throws Exception {
        // The install path is fronts/<id>/front, with conf.d and restarts one level above it
        // beside the install folder.
        File install = new File(fronts, id + "/front");
        File bin = new File(install, "bin");
        bin.mkdirs();
        for (String s : new String[]{"start", "stop", "status"}) {
            // Each script appends its own name to ../../restarts, which from bin is
            // fronts/<id>/restarts, so a restart shows as "stop\nstart\n".
            Files.write(new File(bin, s + ".sh").toPath(), ("echo " + s + " >> ../../restarts\n").getBytes(StandardCharsets.UTF_8));
        }
        // Cleared so the log shows only restarts caused by the current test.
        new File(fronts, id + "/restarts").delete();
        File conf = new File(fronts, id + "/conf.d/weapp.conf");
        conf.getParentFile().mkdirs();
        Files.write(conf.toPath(), weapp.getBytes(StandardCharsets.UTF_8));
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(machineIp);
        // MERGE with KEY (id) upserts by id, so building the same front again replaces its row
        // instead of adding one.
        jdbc.update("MERGE INTO server_info (id, machine_id, server_name, servertype, install_path, enable) KEY (id) VALUES (?,?,?,?,?,?)",
                id, machineId, "e10-front", "E10_FRONT", install.getPath(), "1");
        return conf;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Polls every 100 ms while the key still equals value, compared as strings so true matches
     * "true", for up to 30 seconds; the last answer is returned even on timeout so the caller's
     * assertion shows it.
     */
    static JSONObject waitWhile(String type, String key, Object value) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        JSONObject res;
        do {
            Thread.sleep(100);
            res = tools(type);
        } while (String.valueOf(value).equals(res.getString(key)) && System.currentTimeMillis() < end);
        return res;
    }

    @Test
    public void dbTestToolRunsAgainstMariaDbAndCloses() throws Exception {
        JSONObject res = tools("getDBTestToolsAvailable");
        assertTrue(res.toJSONString(), res.getBooleanValue("available"));
        // times 5 is expected back as writtenRows 5 in the result.
        res = tools("getDBTestWithParams", "dbType", "mariadb", "host", "127.0.0.1", "port", "3306", "dbName", "test",
                "user", "root", "password", "", "times", "5");
        assertEquals(res.toJSONString(), 1, res.getIntValue("status"));
        // Polls until the background test stops reporting running=true.
        res = waitWhile("getDBTestResult", "running", true);
        assertEquals(res.toJSONString(), 1, res.getIntValue("status"));
        JSONObject result = res.getJSONObject("result");
        assertTrue(result.getString("version").contains("MariaDB"));
        assertEquals(5, result.getIntValue("writtenRows"));
        assertEquals(1, tools("closeDBTestTools").getIntValue("status"));
        // Once the tool is closed the result is gone and status is 0.
        assertEquals(0, tools("getDBTestResult").getIntValue("status"));
    }

    @Test
    public void aFailedDbTestAndAnUnknownDatabaseTypeAnswerWithTheCommonTip() throws Exception {
        // No dbType is given and the user cannot log in: the start is accepted, and the failure
        // shows only in the result.
        JSONObject res = tools("getDBTestWithParams", "host", "127.0.0.1", "port", "3306", "user", "nobody_here", "password", "x");
        assertEquals(1, res.getIntValue("status"));
        res = waitWhile("getDBTestResult", "running", true);
        assertEquals(0, res.getIntValue("status"));
        // A failed database test ends its message with the task manager's common tip.
        assertTrue(res.getString("message"), res.getString("message").endsWith(TaskManager.commonTip));
        tools("closeDBTestTools");
        // An unsupported type is refused at once, naming the type in the message.
        res = tools("getDBTestWithParams", "dbType", "oracle", "host", "h", "user", "u");
        assertEquals(0, res.getIntValue("status"));
        assertTrue(res.getString("message").contains("oracle"));
    }

    @Test
    public void shardingInfoIsSavedListedUpdatedAndDeleted() throws Exception {
        assertEquals(1, tools("getShardingManagerAvailable").getIntValue("status"));
        String id = tools("saveShardingInfo", "shardingName", "shard-1", "dbType", "mysql",
                "dbUrl", "jdbc:mariadb://127.0.0.1:3306/test", "dbUser", "root").getString("id");
        JSONArray list = tools("getShardingInfoList").getJSONArray("list");
        assertTrue(list.toJSONString(), list.toJSONString().contains("shard-1"));
        assertEquals(1, tools("updateShardingInfo", "id", id, "shardingName", "shard-2", "dbUrl", "jdbc:mariadb://127.0.0.1:3306/t2").getIntValue("status"));
        assertTrue(tools("getShardingInfoList").getJSONArray("list").toJSONString().contains("shard-2"));
        assertEquals(1, tools("deleteShardingInfo", "id", id).getIntValue("status"));
        // After deletion the id no longer appears anywhere in the list.
        assertFalse(tools("getShardingInfoList").getJSONArray("list").toJSONString().contains(id));
        // Deleting the same id again answers 0.
        assertEquals(0, tools("deleteShardingInfo", "id", id).getIntValue("status"));
        // Saving without a dbUrl is refused.
        assertEquals(0, tools("saveShardingInfo", "shardingName", "no-url").getIntValue("status"));
        assertEquals(1, tools("closeUpShardingManagerTools").getIntValue("status"));
    }

    @Test
    public void maintenanceModeRedirectsTheFrontsAndIsRestored() throws Exception {
        // Removes fronts left by an earlier test so exactly these two are redirected.
        jdbc.update("DELETE FROM server_info WHERE id IN ('up-front-a','up-front-b')");
        File conf = front("up-front-a", IP, WEAPP);
        // This front sits on the monitor's own machine, so it is changed locally rather than
        // through the agent.
        File local = front("up-front-b", MachineInfoManager.getInstance().getLocalMachine().getIp(), WEAPP);
        // an empty notice is refused, a notice is saved and shown
        assertEquals(0, tools("saveUpMaintenanceInfo", "maintenanceContent", "").getIntValue("status"));
        assertEquals(1, tools("saveUpMaintenanceInfo", "maintenanceContent", "升级中").getIntValue("status"));
        JSONObject info = tools("getUpMaintenanceInfo");
        assertEquals("升级中", info.getString("maintenanceContent"));
        // Saving a notice does not turn maintenance on by itself.
        assertEquals("0", info.getString("maintenanceEnable"));

        JSONObject res = tools("changeUpMaintenanceMode", "maintenanceContent", "升级中", "maintenanceEnable", "1");
        assertEquals(res.toJSONString(), 1, res.getIntValue("status"));
        // both fronts redirected and restarted, the one on this machine by the monitor, the other by its agent
        assertEquals("stop\nstart\n", read(new File(fronts, "up-front-a/restarts")));
        assertEquals("stop\nstart\n", read(new File(fronts, "up-front-b/restarts")));
        for (File f : new File[]{conf, local}) {
            String changed = read(f);
            int block9081 = changed.indexOf("listen 9081;");
            int redirect = changed.indexOf("return 302 http://maint.example/#/upgradeMaintenFront;");
            // The redirect must come before the listen 9081 block, i.e. inside the listen 80
            // block, and it uses the Host header value maint.example.
            assertTrue(changed, redirect > 0 && redirect < block9081);
            assertFalse(changed, changed.contains("proxy_pass"));
            assertTrue(changed, changed.startsWith("upstream app { server 127.0.0.1:9081; }\n"));
            assertTrue(changed, changed.contains("server {\n    listen 9081;\n    location / { root html; }\n}"));
        }
        assertEquals("1", tools("getUpMaintenanceInfo").getString("maintenanceEnable"));
        Thread.sleep(1100);
        assertEquals("升级中", tools("showUpMaintenancePage").getString("maintenanceContent"));

        res = tools("changeUpMaintenanceMode", "maintenanceContent", "升级中", "maintenanceEnable", "0");
        assertEquals(res.toJSONString(), 1, res.getIntValue("status"));
        // Turning maintenance off restores each file to the exact original text.
        assertEquals(WEAPP, read(conf));
        assertEquals(WEAPP, read(local));
        assertEquals("0", tools("getUpMaintenanceInfo").getString("maintenanceEnable"));
    }

    @Test
    public void aFailedNginxWriteRollsEveryFrontBack() throws Exception {
        // Starts from no front rows so only the good and bad fronts take part.
        jdbc.update("DELETE FROM server_info WHERE id IN ('up-front-a','up-front-b')");
        File good = front("up-front-a", IP, WEAPP);
        // the second front, on this machine, has lost its weapp.conf
        File bad = front("up-front-b", MachineInfoManager.getInstance().getLocalMachine().getIp(), "");
        // front() writes an empty file, which is then deleted so this front's weapp.conf path does
        // not exist.
        bad.delete();
        tools("saveUpMaintenanceInfo", "maintenanceContent", "升级中");

        JSONObject res = tools("changeUpMaintenanceMode", "maintenanceContent", "升级中", "maintenanceEnable", "1");
        // One missing file fails the whole change with status 0 and a message saying rollback was
        // attempted.
        assertEquals(res.toJSONString(), 0, res.getIntValue("status"));
        assertTrue(res.getString("message"), res.getString("message").contains("已尝试回滚"));
        // Only the front whose file is missing is listed among the failures.
        assertEquals(1, res.getJSONArray("failures").size());
        // The front that was changed is rolled back to the original text.
        assertEquals(WEAPP, read(good));
        assertFalse(bad.exists());
        // After the failed change the stored flag stays 0.
        assertEquals("0", tools("getUpMaintenanceInfo").getString("maintenanceEnable"));
        // Rows removed here too, since this test leaves a front without a weapp.conf.
        jdbc.update("DELETE FROM server_info WHERE id IN ('up-front-a','up-front-b')");
    }

    @Test
    public void onlineUpgradeDownloadsReportsItsStatusAndIsCancelled() throws Exception {
        // Seeded random content, so every run serves the same 150000 bytes.
        byte[] bytes = new byte[150000];
        new java.util.Random(8).nextBytes(bytes);
        Files.write(new File(upgDir, "onlineUpg/E10_upg_demo.zip").toPath(), bytes);
        // The server's answer names the zip just written and gives the md5 that the download
        // request passes back.
        JSONObject info = tools("pullOnlineUpgInfo").getJSONObject("upgInfo");
        assertEquals("E10_upg_demo.zip", info.getString("name"));

        File target = new File(GCONSTUClient.uploadPackage_master, "E10_upg_demo.zip");
        // Removed so the length check below measures this download alone.
        target.delete();
        assertEquals(1, tools("startDownloadOnlineUpg", "name", info.getString("name"), "md5", info.getString("md5")).getIntValue("status"));
        JSONObject status = tools("getOnlineUpgDownloadStatus");
        // Right after the start the state already reads downloading.
        assertEquals("downloading", status.getString("downloadState"));
        status = waitWhile("getOnlineUpgDownloadStatus", "downloadState", "downloading");
        assertEquals(status.toJSONString(), "finished", status.getString("downloadState"));
        assertEquals(150000, target.length());

        target.delete();
        tools("startDownloadOnlineUpg", "name", info.getString("name"), "md5", info.getString("md5"));
        // Gives the second download a short head start so cancelling meets it mid-transfer.
        Thread.sleep(300);
        assertEquals(1, tools("cancelDownloadOnlineUpg").getIntValue("status"));
        status = tools("getOnlineUpgDownloadStatus");
        assertEquals("cancelled", status.getString("downloadState"));
        // Cancelling stops short of the full size and leaves neither the target nor its .part
        // file.
        assertTrue(status.getLongValue("downloaded") < 150000);
        assertFalse(target.exists());
        assertFalse(new File(target.getPath() + ".part").exists());
        // Cancelling when nothing is downloading answers 0.
        assertEquals(0, tools("cancelDownloadOnlineUpg").getIntValue("status"));
    }

    @Test
    public void theAiLicenceIsRefusedWithItsOwnTip() throws Exception {
        // The licence server refuses the request, and the answer carries its own message rather
        // than the common tip.
        JSONObject res = tools("getLicenseInfo4AI");
        assertEquals(0, res.getIntValue("status"));
        assertTrue(res.getString("message"), res.getString("message").contains("licence refused"));
        assertTrue(res.getString("message").endsWith("【如有疑问，请联系李明处理】"));
        assertFalse(res.getString("message").contains(TaskManager.commonTip));
    }
}
