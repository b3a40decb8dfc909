package weaver.monitor.rule.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.netty.AgentChannelTest;
import weaver.monitor.util.PropUtil;
import weaver.stubs.agent.AgentStandIn;

/**
 * Installs of the around services, the resume of a failed install, the SAP driver, the Redis
 * upgrade and the Windows-to-Linux migration, through the UI entry (/cd/{operation}), on the agent
 * stand-in's machine (127.0.0.2) with the docker stand-in (stubs/docker) as its engine.
 */
public class InstallAndMigrationTest {

    static final String IP = "127.0.0.2";
    /**
     * Read when the class is initialised: if the middlepath property or the DOCKER_STANDIN_HOME
     * variable is missing, new File(null) throws NullPointerException and no test runs.
     */
    static final File HOME = new File(System.getProperty("middlepath"));
    /**
     * Holds config/dockerImages.properties, config/install.properties and the images/ directory
     * that the install operations read.
     */
    static final File PACKAGE = new File(HOME, "package");
    static final File DOCKER = new File(System.getenv("DOCKER_STANDIN_HOME"));

    static MockMvc mvc;
    static JdbcTemplate jdbc;
    static AgentStandIn agent;
    static String machineId;
    static String token;
    /**
     * Created in start() and deleted in stop(); the libreoffice install path, the image builds and
     * the migration trees all live under it.
     */
    static File work;

    @BeforeClass
    public static void start() throws Exception {
        // Must come first: mvc and token stay null until UITestSupport.start() has run, and a
        // second call returns at once.
        UITestSupport.start();
        mvc = UITestSupport.mvc();
        token = UITestSupport.token();
        jdbc = UITestSupport.jdbc();
        UITestSupport.addMachine(IP);
        // Looked up only after addMachine, so the row exists; the id binds the server_machine and
        // server_info rows the tests insert.
        machineId = MachineInfoManager.getInstance().getMachineIdByIp(IP);
        agent = AgentChannelTest.startAgent(IP);
        work = Files.createTempDirectory("install-it").toFile();
        // Deleting before inserting keeps rows left by an aborted run from doubling the two keys.
        jdbc.update("delete from server_install_config where config_key in ('around_container','libreoffice_install_path')");
        // The libreoffice test later expects the container's -v volume to start with the path
        // stored here.
        jdbc.update("insert into server_install_config (config_key, config_value) values ('around_container','1'),"
                + " ('libreoffice_install_path', ?)", new File(work, "libreoffice").getPath());
    }

    @AfterClass
    public static void stop() throws Exception {
        // The agent is closed first, then the rows and the work directory go; note that every
        // server_machine row is marked deleted, not only this class's.
        agent.close();
        jdbc.update("delete from server_install_config where config_key in ('around_container','libreoffice_install_path')");
        jdbc.update("update server_machine set deleted=1");
        jdbc.update("delete from server_info where id like 'install-test-%'");
        FileUtils.deleteQuietly(work);
    }

    /**
     * Unlike UITestSupport.call, this asserts nothing, so a failing answer can be checked; it
     * sends the body as JSON with the admin token and parses the UTF-8 reply.
     */
    static JSONObject call(String operation, Map<String, ?> body) throws Exception {
        return JSON.parseObject(mvc.perform(post("/cd/" + operation).header("token", token).contentType(MediaType.APPLICATION_JSON)
                .content(JSON.toJSONString(body))).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /** an image archive as docker save writes it: manifest.json, the config, one layer of files */
    static File image(String name, String repoTag, String cmd, String... pathAndContent) throws Exception {
        File dir = new File(work, name + "-build");
        File layer = new File(dir, "layer");
        // pathAndContent alternates path and content. For example,
        // ("opt/libreoffice5.4/program/soffice", "#!/bin/sh...") writes one file in the layer. An
        // odd count throws ArrayIndexOutOfBoundsException on the last path.
        for (int i = 0; i < pathAndContent.length; i += 2) {
            File f = new File(layer, pathAndContent[i]);
            FileUtils.writeStringToFile(f, pathAndContent[i + 1], StandardCharsets.UTF_8);
            // Marked executable so a container can run the file, as the docker exec of soffice
            // does.
            f.setExecutable(true);
        }
        // Runs after the loop so an image with no files still has an empty layer directory for tar
        // -C.
        layer.mkdirs();
        run(dir, "tar", "-cf", "layer.tar", "-C", "layer", ".");
        // cmd is split on single spaces into the JSON Cmd array; for example, "sleep 600" becomes
        // ["sleep","600"].
        FileUtils.writeStringToFile(new File(dir, "config.json"), "{\"architecture\":\"amd64\",\"os\":\"linux\",\"config\":{\"Cmd\":"
                + JSON.toJSONString(cmd.split(" ")) + "}}", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(dir, "manifest.json"), "[{\"Config\":\"config.json\",\"RepoTags\":[\"" + repoTag
                + "\"],\"Layers\":[\"layer.tar\"]}]", StandardCharsets.UTF_8);
        File tar = new File(work, name + ".tar");
        // The outer archive holds manifest.json, config.json and layer.tar, named relative to dir,
        // which is the layout docker load reads.
        run(dir, "tar", "-cf", tar.getPath(), "manifest.json", "config.json", "layer.tar");
        return tar;
    }

    /**
     * stderr is merged into stdout, and the whole output is read before waitFor so the child
     * cannot block on a full pipe. A non-zero exit fails the test with the output as its message,
     * which is why cleanup commands are wrapped as sh -c "...; true".
     */
    static String run(File dir, String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(org.apache.commons.io.IOUtils.toByteArray(p.getInputStream()), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    static void hostService(String serverName) {
        // Puts serverName on this machine as a status-4 row under task install-test-base; the
        // install tests add their host service this way before asking for the around service.
        jdbc.update("insert into server_machine (id, task_id, machine_id, server_name, server_type, status) values (?, 'install-test-base', ?, ?, 'E10_MICRO', 4)",
                UUID.randomUUID().toString(), machineId, serverName);
    }

    /**
     * Writes three keys per service; for example, service wkhtmltopdf gets
     * wkhtmltopdf.imagePackage, wkhtmltopdf.imageName and wkhtmltopdf.imageTag.
     */
    static void imageConfig(String service, String pkg, String name, String tag) {
        String path = new File(PACKAGE, "config/dockerImages.properties").getPath();
        PropUtil.writeProperties(path, service + ".imagePackage", pkg);
        PropUtil.writeProperties(path, service + ".imageName", name);
        PropUtil.writeProperties(path, service + ".imageTag", tag);
    }

    static String dockerRequests() throws IOException {
        return FileUtils.readFileToString(new File(DOCKER, "requests.log"), StandardCharsets.UTF_8);
    }

    /**
     * queryForMap throws unless exactly one task row matches the id.
     */
    static Map<String, Object> task(String taskId) {
        return jdbc.queryForMap("select status from server_install_task where task_id=?", taskId);
    }

    /**
     * Ordered by id, so the messages come back in the order the steps were recorded.
     */
    static List<String> steps(String taskId) {
        return jdbc.queryForList("select message from server_install_step where task_id=? order by id", String.class, taskId);
    }

    @Test
    public void anInstallWhoseDockerLoadFailsIsResumedByContinueInstall() throws Exception {
        // The host service goes in before the around service's install is asked for.
        hostService("weaver-convert-topdf-service");
        imageConfig("wkhtmltopdf", "wkhtmltopdf-0.12.tar", "install-test/wkhtmltopdf", "0.12.6");
        File images = new File(PACKAGE, "images");
        // Removes an image left by an earlier run, so the image found after the resume was put
        // there by the resume.
        run(work, "sh", "-c", "docker rmi install-test/wkhtmltopdf:0.12.6 2>/dev/null; true");
        // a damaged image package: docker load refuses it
        FileUtils.writeStringToFile(new File(images, "wkhtmltopdf-0.12.tar"), "not an image", StandardCharsets.UTF_8);

        JSONObject answer = call("installAroundService", java.util.Collections.singletonMap("serverName", "wkhtmltopdf"));
        // The answer's msg carries the task id, even when the install failed.
        String taskId = answer.getString("msg");
        assertFalse(answer.getBoolean("success"));
        // Status 5 marks the failure on both the task and its server_machine row; after the resume
        // both must read 4.
        assertEquals(5, task(taskId).get("status"));
        // The log shows the load ran on a copy under /tmp/package/images, not on the file in
        // PACKAGE.
        assertTrue(dockerRequests().contains("docker load -i /tmp/package/images/wkhtmltopdf-0.12.tar"));
        assertTrue(steps(taskId).toString(), steps(taskId).stream().anyMatch(s -> s.contains("wkhtmltopdf 安装失败")));
        assertEquals(5, jdbc.queryForObject("select status from server_machine where task_id=?", Integer.class, taskId).intValue());

        // the package made right, the failed install goes on where it stopped
        FileUtils.copyFile(image("wkhtmltopdf", "install-test/wkhtmltopdf:0.12.6", "sleep 1"), new File(images, "wkhtmltopdf-0.12.tar"));
        // The first attempt's copy at the load path is removed, so whatever the resume loads there
        // comes from the rebuilt package.
        FileUtils.deleteQuietly(new File("/tmp/package/images/wkhtmltopdf-0.12.tar"));
        // The body names no task, yet the assertions below expect the failed taskId to reach
        // status 4.
        answer = call("continueInstall", java.util.Collections.emptyMap());
        assertEquals(answer.toJSONString(), 0, answer.getIntValue("code"));
        assertEquals(4, task(taskId).get("status"));
        assertEquals(4, jdbc.queryForObject("select status from server_machine where task_id=?", Integer.class, taskId).intValue());
        assertTrue(run(work, "docker", "images").contains("install-test/wkhtmltopdf"));
    }

    @Test
    public void libreofficeIsLoadedAndStartedAsAContainer() throws Exception {
        hostService("weaver-prints-service");
        // The configured name has no registry prefix, while the archive's RepoTag and the expected
        // docker run both carry reg.images.example/e10/.
        imageConfig("libreoffice", "libreoffice-5.4.tar", "install-test-libreoffice", "5.4.7");
        FileUtils.copyFile(image("libreoffice", "reg.images.example/e10/install-test-libreoffice:5.4.7", "sleep 600",
                "opt/libreoffice5.4/program/soffice", "#!/bin/sh\necho LibreOffice 5.4.7.2\n"),
                new File(PACKAGE, "images/libreoffice-5.4.tar"));
        // Clears any container and image from an earlier run, so the load and the run below really
        // happen.
        run(work, "sh", "-c", "docker rm -f libreoffice 2>/dev/null; docker rmi reg.images.example/e10/install-test-libreoffice:5.4.7 2>/dev/null; true");

        JSONObject answer = call("installAroundService", java.util.Collections.singletonMap("serverName", "libreoffice"));
        assertTrue(answer.toJSONString(), answer.getBoolean("success"));
        String requests = dockerRequests();
        // (?s) lets .* span lines in the log. The pattern requires the volume under
        // work/libreoffice/workingdir and any host port mapped to 8100.
        assertTrue(requests, requests.matches("(?s).*docker run --restart=always --name libreoffice --privileged -v "
                + work.getPath() + "/libreoffice/workingdir:/opt/libreoffice5.4/workingdir -p [0-9]+:8100 -itd reg.images.example/e10/"
                + "install-test-libreoffice:5.4.7.*"));
        // The script baked into the layer answers the version, which shows the container runs the
        // loaded image.
        assertEquals("LibreOffice 5.4.7.2", run(work, "docker", "exec", "libreoffice", "/opt/libreoffice5.4/program/soffice", "--version").trim());
        assertEquals(4, task(answer.getString("msg")).get("status"));
        assertTrue(steps(answer.getString("msg")).stream().anyMatch(s -> s.contains("开始执行命令：docker load")));
        assertTrue(steps(answer.getString("msg")).stream().anyMatch(s -> s.contains("开始执行命令：docker run")));
        run(work, "docker", "rm", "-f", "libreoffice");
    }

    @Test
    public void sapDriverFilesReachTheEsbMachineAndItsCheckRuns() throws Exception {
        // Both archives are built alike under HOME/sap-driver from a jar and a check script that
        // echoes its second argument.
        File drivers = new File(HOME, "sap-driver");
        File src = new File(work, "sap");
        FileUtils.writeStringToFile(new File(src, "sapjco3.jar"), "jar", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(src, "check_sapjco.sh"), "#!/bin/sh\necho \"sapjco checked with $2\"\n", StandardCharsets.UTF_8);
        drivers.mkdirs();
        for (String zip : Arrays.asList("Ubuntu.zip", "Linux amd64.zip")) {
            // Deleted first because zip would otherwise add to an archive left by a previous run.
            new File(drivers, zip).delete();
            run(src, "zip", "-q", new File(drivers, zip).getPath(), "sapjco3.jar", "check_sapjco.sh");
        }
        jdbc.update("insert into server_info (id, machine_id, server_name, servertype, serverport, enable) values"
                + " ('install-test-esb', ?, 'weaver-esb-server-service', 'E10_MICRO', '8080', '1')", machineId);
        try {
            JSONObject answer = call("sapDriverInstall", java.util.Collections.emptyMap());
            assertEquals("sapjco checked with /usr/lib64/sapjco3.jar", answer.getString("data"));
            assertEquals("jar", FileUtils.readFileToString(new File("/usr/lib64/sapjco3.jar"), StandardCharsets.UTF_8));
        } finally {
            new File("/usr/lib64/sapjco3.jar").delete();
            new File("/usr/lib64/check_sapjco.sh").delete();
            jdbc.update("delete from server_info where id='install-test-esb'");
        }
    }

    @Test
    public void redisInItsContainerIsUpgradedToTheNewImage() throws Exception {
        File installPath = new File(work, "redis");
        installPath.mkdirs();
        int port = 6391;
        // run.txt as written by hand, over two lines
        String runScript = "docker run -d --name install-test-redis \\\n  --restart=always install-test/redis:6.2 redis-server --port " + port + " --save '' --appendonly no";
        FileUtils.writeStringToFile(new File(installPath, "run.txt"), runScript, StandardCharsets.UTF_8);
        // The old image is loaded and a container is started from the same run.txt text, so the
        // upgrade has a running container to replace.
        run(work, "docker", "load", "-i", image("redis-old", "install-test/redis:6.2", "redis-server").getPath());
        run(work, "sh", "-c", "docker rm -f install-test-redis 2>/dev/null; true");
        run(work, "sh", "-c", runScript);
        // The upload sits in HOME/temp/redis-update under the fileName sent in the body.
        File upload = new File(HOME, "temp/redis-update/redis-7.2.11.tar");
        FileUtils.copyFile(image("redis-new", "install-test/redis:7.2.11", "redis-server"), upload);
        // is_container_deploy 1 and install_path pointing at run.txt describe the Redis to
        // upgrade.
        jdbc.update("insert into server_info (id, machine_id, server_name, servertype, install_path, is_container_deploy, enable)"
                + " values ('install-test-redis', ?, 'redis', 'redis', ?, 1, '1')", machineId, installPath.getPath());
        String param = System.getProperty("configFilePath") + "/param.properties";
        Map<String, Object> body = new java.util.HashMap<>();
        body.put("type", "redis");
        body.put("fileName", "redis-7.2.11.tar");
        try {
            // the upgrade is off until the setting allows it
            assertEquals("500", call("upgradeMiddleware", body).getString("code"));
            // The finally block writes 0 back, so the setting is off again for later runs.
            PropUtil.writeProperties(param, "update-redis", "1");
            JSONObject answer = call("upgradeMiddleware", body);
            assertTrue(answer.toJSONString(), answer.getBoolean("success"));
            assertEquals("install-test/redis:7.2.11", run(work, "docker", "inspect", "--format", "{{.Image}}", "install-test-redis").trim());
            // Redis answers PING with the simple string "+PONG\r\n": '+', four letters, CR and LF
            // make the 7 bytes expected from a single read.
            try (Socket socket = new Socket("127.0.0.1", port)) {
                socket.getOutputStream().write("PING\r\n".getBytes(StandardCharsets.UTF_8));
                byte[] buf = new byte[7];
                assertEquals(7, socket.getInputStream().read(buf));
                assertEquals("+PONG\r\n", new String(buf, StandardCharsets.UTF_8));
            }
        } finally {
            PropUtil.writeProperties(param, "update-redis", "0");
            run(work, "docker", "rm", "-f", "install-test-redis");
        }
    }

    @Test
    public void aWindowsPackageComesOutAsALinuxOneWithCatalinaAndServerXmlRewritten() throws Exception {
        // uuidFile.txt names the current migration, whose folder under migration holds the Windows
        // webapps zip.
        File migration = new File(HOME, "migration");
        String uuid = UUID.randomUUID().toString();
        FileUtils.writeStringToFile(new File(migration, "uuidFile.txt"), uuid, StandardCharsets.UTF_8);
        // the Linux tomcat template and the Windows package of E10
        File template = new File(work, "template");
        // Each template value is one that fixCatalinaSh must replace, as the expected text at the
        // end shows.
        FileUtils.writeStringToFile(new File(template, "WindowsParseLinuxTomcat/E10/bin/catalina.sh"),
                "JAVA_HOME=/opt/3242/jdk\nDEPLOY=/opt/3242/e10-server0\nNGINX=http://127.0.0.1:10600\n"
                        + "OPTS=\"-Duser.home=/opt/3242 -Dweaver.remote.discovery.server-addr=http://127.0.0.1:23200 -De10=http://127.0.0.1:23000\"\n",
                StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(template, "WindowsParseLinuxTomcat/E10/conf/server.xml"), "<Connector port=\"23000\"/>", StandardCharsets.UTF_8);
        // Deleted first so zip writes a fresh archive instead of updating an old one.
        new File(migration, "WindowsParseLinuxTomcat.zip").delete();
        run(template, "zip", "-qr", new File(migration, "WindowsParseLinuxTomcat.zip").getPath(), "WindowsParseLinuxTomcat");
        File windows = new File(work, "windows");
        FileUtils.writeStringToFile(new File(windows, "webapps/ROOT/index.jsp"), "e10", StandardCharsets.UTF_8);
        new File(migration, uuid).mkdirs();
        run(windows, "zip", "-qr", new File(migration, uuid + "/E10_webapps.zip").getPath(), "webapps");
        // The row names server E10 with source E10.zip; the converted package is expected at
        // uuid/E10.zip.
        jdbc.update("insert into migration_server_message (migration_uuid, servername, sourcefilename) values (?, 'E10', 'E10.zip')", uuid);

        JSONObject answer = call("winParsePackToLinux", java.util.Collections.emptyMap());
        assertTrue(answer.toJSONString(), answer.getBooleanValue("data"));
        File linux = new File(work, "linux");
        // Unpacking into work/linux and finding index.jsp shows the Windows webapps were merged
        // into the Linux template.
        run(work, "unzip", "-q", new File(migration, uuid + "/E10.zip").getPath(), "-d", linux.getPath());
        assertTrue(new File(linux, "E10/webapps/ROOT/index.jsp").isFile());

        // the Linux package deployed on this machine, its addresses and port fixed for this environment
        String master = MachineInfoManager.getInstance().getLocalMachine().getId();
        File e10 = new File(linux, "E10");
        jdbc.update("insert into server_info (id, machine_id, server_name, servertype, serverport, install_path, enable) values"
                + " ('install-test-e10', ?, 'E10', 'E10_MICRO', '8090', ?, '1'), ('install-test-nginx', ?, 'nginx', 'nginx', '8081', null, '1')",
                master, e10.getPath(), machineId);
        answer = call("fixCatalinaSh", java.util.Collections.emptyMap());
        // data carries the operation's completion message.
        assertEquals("windows迁移linux修复catalina.sh配置完成", answer.getString("data"));
        String jdk = PropUtil.getProperties(new File(PACKAGE, "config/install.properties").getPath(), "jdk_dir");
        String ip = MachineInfoManager.getInstance().getLocalMachine().getIp();
        // Worked trace: JAVA_HOME becomes install.properties' jdk_dir; DEPLOY becomes work/linux,
        // the parent of the E10 install path; NGINX becomes IP with nginx port 8081; user.home
        // becomes work; the discovery option is removed, leaving two spaces; -De10 becomes the
        // local ip with E10 port 8090.
        assertEquals("JAVA_HOME=" + jdk + "\nDEPLOY=" + linux.getPath() + "\nNGINX=http://" + IP + ":8081\n"
                        + "OPTS=\"-Duser.home=" + work.getPath() + "  -De10=http://" + ip + ":8090\"\n",
                FileUtils.readFileToString(new File(e10, "bin/catalina.sh"), StandardCharsets.UTF_8));
        // The connector port 23000 becomes the E10 row's serverport, 8090.
        assertEquals("<Connector port=\"8090\"/>", FileUtils.readFileToString(new File(e10, "conf/server.xml"), StandardCharsets.UTF_8));
        assertNotNull(jdk);
    }
}
