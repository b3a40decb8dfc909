package weaver.monitor.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import weaver.monitor.rule.common.ui.UITestSupport;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.netty.AgentChannelTest;
import weaver.monitor.upgrade.domain.SelectServerVO;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.policy.Half;
import weaver.monitor.websocket.WebSocketServer;
import weaver.stubs.agent.AgentStandIn;

/**
 * The non-container upgrade through the UI entry (/cd/upgrade, UpBatchController): a task, a package
 * with its check code, the servers of the agent stand-in's machine, the upgrade in two batches with
 * its progress on the websocket, its process info and log, and a failed step continued.
 */
public class UpBatchUpgradeTest {

    static final String IP = "127.0.0.5";
    /**
     * The page name the tasks target and the websocket is opened under, so progress is pushed to
     * it.
     */
    static final String PAGE = "upgrade-test-page";

    static MockMvc mvc;
    static String token;
    static AgentStandIn agent;
    static JdbcTemplate jdbc;
    static File services;
    static File pkg;
    /**
     * Written from the upgrade's sending side and read by the test, hence a synchronized list.
     */
    static final List<String> pushed = Collections.synchronizedList(new ArrayList<>());
    static WebSocketServer socket = new WebSocketServer();

    @BeforeClass
    public static void start() throws Exception {
        // the UI entry as the browser uses it (security chain, rule-ui loaded, the admin's token)
        UITestSupport.start();
        mvc = UITestSupport.mvc();
        token = UITestSupport.token();
        jdbc = UITestSupport.jdbc();
        // The machine must exist before the agent connects and before services refer to its id.
        UITestSupport.addMachine(IP);
        agent = AgentChannelTest.startAgent(IP);
        services = Files.createTempDirectory("up-services").toFile();
        pkg = makePackage();
        // the page's websocket
        RemoteEndpoint.Basic remote = (RemoteEndpoint.Basic) Proxy.newProxyInstance(UpBatchUpgradeTest.class.getClassLoader(),
                new Class<?>[]{RemoteEndpoint.Basic.class}, (p, m, a) -> {
                    if (m.getName().equals("sendText")) pushed.add((String) a[0]);
                    return null;
                });
        // The session proxy answers only getBasicRemote, and the socket is opened for PAGE.
        socket.onOpen((Session) Proxy.newProxyInstance(UpBatchUpgradeTest.class.getClassLoader(), new Class<?>[]{Session.class},
                (p, m, a) -> m.getName().equals("getBasicRemote") ? remote : null), PAGE);
    }

    @AfterClass
    public static void stop() throws Exception {
        socket.onClose();
        agent.close();
        // the monitor started on the same home does not keep the test's services
        jdbc.update("DELETE FROM server_info WHERE id IN ('up-a1','up-a2','up-a3','up-c1')");
    }

    /** a service of the agent's machine: bin/start.sh, stop.sh, status.sh over a state file */
    static String service(String id, String name, String stopScript) throws Exception {
        // Lays out id/bin, id/state and id/conf under the temp services directory, and records the
        // id directory as the install path.
        File bin = new File(services, id + "/bin");
        bin.mkdirs();
        // start.sh recreates the state file and status.sh tests for it, so a service counts as
        // running while state exists; the caller's stop.sh decides whether stopping succeeds.
        Files.write(new File(bin, "start.sh").toPath(), "echo running > ../state\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(bin, "stop.sh").toPath(), stopScript.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(bin, "status.sh").toPath(), "test -f ../state\n".getBytes(StandardCharsets.UTF_8));
        // Each service starts out running, at config version 1.
        Files.write(new File(services, id + "/state").toPath(), "running".getBytes(StandardCharsets.UTF_8));
        new File(services, id + "/conf").mkdirs();
        Files.write(new File(services, id + "/conf/app.properties").toPath(), "version=1\n".getBytes(StandardCharsets.UTF_8));
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(IP);
        // MERGE with KEY (id) inserts or replaces the row, so the same id can be registered again.
        jdbc.update("MERGE INTO server_info (id, machine_id, server_name, servertype, install_path, enable) KEY (id) VALUES (?,?,?,?,?,?)",
                id, machineId, name, "E10_MICRO", new File(services, id).getPath(), "1");
        return id;
    }

    static File makePackage() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The package holds upgrade.properties with its code, files under ecology/ that
            // replace or add service files, and a SQL script that creates a table and inserts one
            // row.
            String[][] entries = {{"upgrade.properties", "pgCode=UPTEST-0001\nsysVersion=10.0.2501.01\n"},
                    {"ecology/conf/app.properties", "version=2\n"}, {"ecology/lib/added.txt", "new file\n"},
                    {"sql/001_up_test.sql", "CREATE TABLE IF NOT EXISTS up_test_demo (id INT);\nINSERT INTO up_test_demo VALUES (1);\n"}};
            for (String[] e : entries) {
                zip.putNextEntry(new ZipEntry(e[0]));
                zip.write(e[1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        // The transfer step is checked for this file name under the service's .upgrade directory.
        File f = new File(Files.createTempDirectory("up-pkg").toFile(), "demo_upgrade.zip");
        Files.write(f.toPath(), bytes.toByteArray());
        return f;
    }

    static JSONObject call(RequestBuilder request) throws Exception {
        return JSON.parseObject(mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    static JSONObject up(String type, String taskId, String... params) throws Exception {
        // Every action goes to /cd/upgrade with the admin token, and its type is emonitorUp plus
        // the given suffix.
        MockHttpServletRequestBuilder b = post("/cd/upgrade").header("token", token).param("type", "emonitorUp" + type);
        if (taskId != null) b.param("taskId", taskId);
        // params must come in name and value pairs.
        for (int i = 0; i < params.length; i += 2) b.param(params[i], params[i + 1]);
        return call(b);
    }

    /** a task with the package chosen and its check code verified */
    static String taskWithPackage() throws Exception {
        String taskId = up("_createTask", null, "targetPage", PAGE).getString("taskId");
        // The package is uploaded as a multipart file, and the answer gives status 1 and the
        // pgCode read from upgrade.properties.
        JSONObject res = call(multipart("/cd/upgrade").file(new MockMultipartFile("file", pkg.getName(), "application/zip",
                Files.readAllBytes(pkg.toPath()))).header("token", token).param("type", "emonitorUp_weaverPackageUp").param("taskId", taskId));
        assertEquals(res.toJSONString(), 1, res.getIntValue("status"));
        assertEquals("UPTEST-0001", res.getString("pgCode"));
        res = up("_packageUpNext", taskId, "pgCode", "UPTEST-0001");
        // notNeedVerifyCheck 0 means the check code must be verified before going on.
        assertEquals("0", res.getString("notNeedVerifyCheck"));
        try (java.io.InputStream in = Files.newInputStream(pkg.toPath())) {
            // The check code is the SHA-256 hex digest of the whole package file.
            assertEquals(1, up("_verifyCheckCode", taskId, "checkCode", DigestUtils.sha256Hex(in)).getIntValue("status"));
        }
        return taskId;
    }

    static JSONObject waitEnd(String taskId) throws Exception {
        // Polls every 200 ms while running is true, for at most about 60 seconds, and returns the
        // last answer whether or not the task has stopped.
        long end = System.currentTimeMillis() + 60000;
        JSONObject res;
        do {
            Thread.sleep(200);
            res = up("_getUpgradeMessage", taskId);
        } while (res.getBooleanValue("running") && System.currentTimeMillis() < end);
        return res;
    }

    static int demoRows() {
        // Counts the demo table's rows, or returns 0 while the table does not exist, so the count
        // before the first upgrade works too.
        return jdbc.queryForObject("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE LOWER(TABLE_NAME)='up_test_demo'", Integer.class) == 0
                ? 0 : jdbc.queryForObject("SELECT COUNT(*) FROM up_test_demo", Integer.class);
    }

    @Test
    public void packageCheckCodeServersAndTheUpgradeInTwoBatches() throws Exception {
        String a = service("up-a1", "weaver-demo", "rm -f ../state\n");
        String b = service("up-a2", "weaver-demo", "rm -f ../state\n");
        // the third on the monitor's own machine, upgraded by the monitor itself
        String m = service("up-a3", "weaver-demo", "rm -f ../state\n");
        // Moving the third service to the master machine id makes the monitor upgrade it itself
        // rather than through the agent.
        jdbc.update("UPDATE server_info SET machine_id=? WHERE id=?", MachineInfoManager.MASTER_MACHINE_ID, m);
        String taskId = up("_createTask", null, "targetPage", PAGE).getString("taskId");
        try {
            // while one task is open, a second is refused
            JSONObject second = up("_createTask", null);
            assertEquals(0, second.getIntValue("status"));
            assertTrue(second.getString("message").contains(taskId));
            // an action that leaves the answer empty still gets the tool's answer
            assertEquals(TaskManager.toolVersion, up("_writeOperateLog", taskId).getString("toolVersion"));

            JSONObject res = call(multipart("/cd/upgrade").file(new MockMultipartFile("file", pkg.getName(), "application/zip",
                    Files.readAllBytes(pkg.toPath()))).header("token", token).param("type", "emonitorUp_weaverPackageUp").param("taskId", taskId));
            assertEquals(res.toJSONString(), "UPTEST-0001", res.getString("pgCode"));
            JSONArray history = up("_historypackage", taskId).getJSONArray("packageinfo");
            assertTrue(history.toJSONString(), history.stream().anyMatch(p -> "UPTEST-0001".equals(((JSONObject) p).getString("pgCode"))));
            res = up("_packageUpNext", taskId, "pgCode", "UPTEST-0001");
            assertEquals("0", res.getString("notNeedVerifyCheck"));
            // servers are chosen only after the check code
            assertEquals(0, up("_selectServers", taskId, "serverIds", a + "," + b + "," + m).getIntValue("status"));
            // A wrong code gives status 0 and the message checked below.
            res = up("_verifyCheckCode", taskId, "checkCode", "0123456789abcdef");
            assertEquals(0, res.getIntValue("status"));
            assertTrue(res.getString("message").contains("校验码不正确"));
            String code;
            try (java.io.InputStream in = Files.newInputStream(pkg.toPath())) {
                code = DigestUtils.sha256Hex(in);
            }
            assertEquals(1, up("_verifyCheckCode", taskId, "checkCode", code).getIntValue("status"));

            res = up("_getAllServerByTaskId", taskId);
            List<String> ids = new ArrayList<>();
            res.getJSONArray("servers").forEach(s -> ids.add(((JSONObject) s).getString("serverId")));
            assertTrue(ids.containsAll(Arrays.asList(a, b, m)));
            // With the half policy, three servers of one name are split into two batches.
            res = up("_selectServers", taskId, "serverIds", a + "," + b + "," + m, "upPolicyType", "half");
            assertEquals(res.toJSONString(), 2, res.getJSONObject("batches").size());
            assertEquals(1, up("_transferPackage", taskId).getIntValue("status"));
            // The transfer places the package in a .upgrade directory beside the service's
            // directory.
            assertTrue(new File(services, "up-a1.upgrade/demo_upgrade.zip").isFile());
            assertEquals(1, up("_checkdb", taskId).getIntValue("status"));

            // The script creates the table if needed and inserts one row, so the count rises by
            // exactly one only if it runs once for all three servers.
            int rowsBefore = demoRows();
            // Clearing first means only the messages of this upgrade are checked.
            pushed.clear();
            assertEquals(1, up("_autoUpgrade", taskId).getIntValue("status"));
            res = waitEnd(taskId);
            assertEquals(res.toJSONString(), "upgradeSuccess", res.getString("upStatus"));
            assertEquals("upgradeSuccess", res.getString("step"));
            // the progress on the page's websocket: both batches, then the end
            String all = String.join("\n", pushed);
            // Each batch reports its success, and the end reports percent 100.
            assertTrue(all, all.contains("升级第1批次成功") && all.contains("升级第2批次成功") && all.contains("\"percent\":100"));
            // the services' files replaced, the services running again, the script run once
            for (String id : Arrays.asList(a, b, m)) {
                // conf/app.properties now holds the package's version=2, lib/added.txt has been
                // added, and the state file shows the service was started again.
                assertEquals("version=2\n", new String(Files.readAllBytes(new File(services, id + "/conf/app.properties").toPath()), StandardCharsets.UTF_8));
                assertTrue(new File(services, id + "/lib/added.txt").isFile() && new File(services, id + "/state").isFile());
            }
            assertEquals(rowsBefore + 1, demoRows());

            // One process entry per server, each finished at its last step.
            JSONArray processes = up("_getProcessInfo", taskId).getJSONArray("processInfo");
            assertEquals(3, processes.size());
            processes.forEach(p -> assertEquals("lastWork", ((JSONObject) p).getString("step")));
            res = up("_downloadLog", taskId);
            assertTrue(res.getString("content"), res.getString("content").contains("升级成功"));
            assertEquals(1, up("_showSuccessInfo", taskId).getIntValue("status"));

            // After clearing, the task is gone, so the message query gets status 0 and the contact
            // hint.
            assertEquals(1, up("_clearUpTask", taskId).getIntValue("status"));
            res = up("_getUpgradeMessage", taskId);
            assertEquals(0, res.getIntValue("status"));
            assertTrue(res.getString("message").endsWith("【如有疑问，请联系运维人员处理】"));
        } finally {
            // Frees the task even if an assertion failed, since an open task makes new tasks be
            // refused.
            up("_forceClearUpTask", taskId);
        }
    }

    @Test
    public void aFailedStepStopsTheUpgradeAndContinuesWhenMended() throws Exception {
        // This service's stop.sh exits with 1, so the stop step fails.
        String c = service("up-c1", "weaver-other", "exit 1\n");
        String taskId = taskWithPackage();
        try {
            // The batch policy is used here, with a single server.
            assertEquals(1, up("_selectServers", taskId, "serverIds", c, "upPolicyType", "batch").getIntValue("status"));
            assertEquals(1, up("_transferPackage", taskId).getIntValue("status"));
            assertEquals(1, up("_autoUpgrade", taskId).getIntValue("status"));
            JSONObject res = waitEnd(taskId);
            assertEquals("failed", res.getString("upStatus"));
            // The failure is reported at the stopServer step, and the last message is flagged as
            // an error.
            assertEquals("stopServer", res.getString("failedStep"));
            JSONArray messages = res.getJSONArray("messages");
            assertTrue(messages.getJSONObject(messages.size() - 1).getBooleanValue("error"));
            // another task's operation is refused while this one is open
            assertEquals(0, up("_continueExecute", "other-task").getIntValue("status"));

            // Mends stop.sh so it removes the state file; continuing then resumes the upgrade and
            // it succeeds.
            Files.write(new File(services, c + "/bin/stop.sh").toPath(), "rm -f ../state\n".getBytes(StandardCharsets.UTF_8));
            assertEquals(1, up("_continueExecute", taskId).getIntValue("status"));
            assertEquals("upgradeSuccess", waitEnd(taskId).getString("upStatus"));
        } finally {
            up("_forceClearUpTask", taskId);
        }
    }

    static SelectServerVO vo(String id, String name) {
        return new SelectServerVO(id, name, IP, "/opt/" + id);
    }

    @Test
    public void halfPolicySplitsEachClusterAcrossTwoBatches() throws Exception {
        // Three weaver-a and one weaver-b: the first batch gets one weaver-a, and the second gets
        // the other two weaver-a and the single weaver-b, in input order.
        LinkedHashMap<String, LinkedHashSet<SelectServerVO>> batches = new Half().getResult(Arrays.asList(
                vo("1", "weaver-a"), vo("2", "weaver-a"), vo("3", "weaver-a"), vo("4", "weaver-b")));
        assertEquals(Arrays.asList("1"), ids(batches.get("升级批次1")));
        assertEquals(Arrays.asList("2", "3", "4"), ids(batches.get("升级批次2")));
        // no clustered service, or the gateway only in the second batch: refused
        for (List<SelectServerVO> list : Arrays.asList(Arrays.asList(vo("1", "weaver-a"), vo("2", "weaver-b")),
                Arrays.asList(vo("1", "weaver-a"), vo("2", "weaver-a"), vo("3", "weaver-gateway")))) {
            try {
                new Half().getResult(list);
                // Reached only if getResult returned, which fails the test.
                assertFalse("refused: " + list, true);
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("根据升级策略组装服务信息出现异常"));
            }
        }
    }

    /**
     * Collects the server ids of a batch in its iteration order.
     */
    static List<String> ids(LinkedHashSet<SelectServerVO> set) {
        List<String> ids = new ArrayList<>();
        set.forEach(v -> ids.add(v.getServerId()));
        return ids;
    }
}
