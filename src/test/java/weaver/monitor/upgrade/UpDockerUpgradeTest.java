/*
 * Drives the container (k8s) upgrade from start to finish through /cd/upgrade, reusing
 * UpBatchUpgradeTest's MockMvc, token, JDBC template, request helpers, pushed-message list and
 * waitEnd poller, whose start and stop it wraps around its own setup. start() rewrites the upgrade
 * setting file to containerType=k8s, builds a temporary helm chart folder and a one-entry zip
 * package, and the task tests each get a prepared task from taskWithPackage before driving it with
 * _autoUpgrade or _continueExecute. stop() puts back the setting file's earlier bytes and removes
 * the config files, repository rows and pending config folder the tests may leave.
 */
package weaver.monitor.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;

import cn.hutool.core.io.FileUtil;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.upgrade.entity.ContainerTypeEnum;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.util.ContainerUtil;

/**
 * The container upgrade through the UI entry (/cd/upgrade on a container deployment,
 * UpDockerController): image repositories, upgrade settings, and a task whose package goes through
 * the configuration files, the image update (helm stand-in) and the last work; a configuration
 * folder that does not apply stops it.
 */
public class UpDockerUpgradeTest {

    /**
     * Overwritten in start() so that a created task reports the K8S container type; stop()
     * restores or deletes it depending on settingBefore.
     */
    static File upgradeSetting = new File(ContainerUtil.UPGRADE_SETTING);
    /**
     * Stays null when no setting file existed before the run, which makes stop() delete the file
     * instead of writing old bytes back.
     */
    static byte[] settingBefore;
    /**
     * Temporary helm chart folder saved as valuesYamlPath; its values.yaml content is what the
     * upgrade test expects in the newest helm release revision.
     */
    static File chart;
    static File pkg;
    /**
     * Folder under the SQL execute root where configuration folders wait to be applied; a
     * successful run moves each one to the sibling configed folder.
     */
    static File pendingConfig;

    @BeforeClass
    public static void start() throws Exception {
        // The batch test's setup must come first: it provides the MockMvc, token and database that
        // every call here goes through.
        UpBatchUpgradeTest.start();
        // Read before the write below, otherwise the original content would be lost.
        settingBefore = upgradeSetting.isFile() ? Files.readAllBytes(upgradeSetting.toPath()) : null;
        FileUtil.mkParentDirs(upgradeSetting);
        Files.write(upgradeSetting.toPath(), "containerType=k8s\n".getBytes(StandardCharsets.UTF_8));
        chart = Files.createTempDirectory("chart").toFile();
        // The chart name weaver-e10 becomes the helm release name the upgrade test looks for in
        // the helm log and releases folder.
        Files.write(new File(chart, "Chart.yaml").toPath(), "name: weaver-e10\nversion: 1.0.0\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(chart, "values.yaml").toPath(), "image:\n  tag: 10.0.2501.01\n".getBytes(StandardCharsets.UTF_8));
        // Built once and uploaded again by every task the tests create.
        pkg = makePackage();
        pendingConfig = new File(GCONSTUClient.sqlExecuteRootPath + "public/config");
    }

    @AfterClass
    public static void stop() throws Exception {
        if (settingBefore != null) {
            Files.write(upgradeSetting.toPath(), settingBefore);
        } else {
            upgradeSetting.delete();
        }
        // Removes the files a successful configuration step writes or applies, so a later run
        // starts without them.
        new File(ConfigPath.DOCKER_CONFIG_PATH).delete();
        new File(RuntimeUtil.getExtConfigFilePath(), "docker-demo.properties").delete();
        UpBatchUpgradeTest.jdbc.update("DELETE FROM up_image_repository WHERE url LIKE ?", "127.0.0.1:5000/weaver-%");
        FileUtil.del(pendingConfig);
        // Shared teardown runs last because the jdbc template used above belongs to it.
        UpBatchUpgradeTest.stop();
    }

    /**
     * The zip holds a single upgrade.properties: its pgCode is what the upload must answer with,
     * and its sysVersion 10.0.2502.01 is what the last work writes into im.properties.
     */
    static File makePackage() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("upgrade.properties"));
            zip.write("pgCode=UPDOCK-0001\nsysVersion=10.0.2502.01\n".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        // A fresh temporary folder keeps the uploaded file name fixed at docker_upgrade.zip.
        File f = new File(Files.createTempDirectory("up-docker-pkg").toFile(), "docker_upgrade.zip");
        Files.write(f.toPath(), bytes.toByteArray());
        return f;
    }

    /**
     * Thin delegate so calls here read the same as in the batch test.
     */
    static JSONObject up(String type, String taskId, String... params) throws Exception {
        return UpBatchUpgradeTest.up(type, taskId, params);
    }

    /** a task with the container package uploaded, chosen and its check code verified */
    static String taskWithPackage() throws Exception {
        // Asserting containerType K8S proves the task was created after the setting file written
        // in start() was read.
        JSONObject res = up("_createTask", null, "targetPage", UpBatchUpgradeTest.PAGE);
        assertEquals(res.toJSONString(), ContainerTypeEnum.K8S.getKey(), res.getString("containerType"));
        String taskId = res.getString("taskId");
        // Any failing step below clears the task with _forceClearUpTask before rethrowing, so no
        // half-prepared task stays registered for later tests.
        try {
        // The upload is built directly rather than through up() because it carries the package as
        // a multipart file.
        res = UpBatchUpgradeTest.call(multipart("/cd/upgrade").file(new MockMultipartFile("file", pkg.getName(), "application/zip",
                Files.readAllBytes(pkg.toPath()))).header("token", UpBatchUpgradeTest.token)
                .param("type", "emonitorUp_weaverPackageUp").param("taskId", taskId));
        assertEquals(res.toJSONString(), "UPDOCK-0001", res.getString("pgCode"));
        // Chooses the uploaded package by the pgCode the upload answered with.
        assertEquals(1, up("_packageUpNext", taskId, "pgCode", "UPDOCK-0001").getIntValue("status"));
        try (java.io.InputStream in = Files.newInputStream(pkg.toPath())) {
            // The check code is the SHA-256 hex digest of the whole zip, read from a stream of the
            // file.
            assertEquals(1, up("_verifyCheckCode", taskId, "checkCode", DigestUtils.sha256Hex(in)).getIntValue("status"));
            }
        } catch (Throwable e) {
            up("_forceClearUpTask", taskId);
            throw e;
        }
        return taskId;
    }

    @Test
    public void imageRepositoriesAddSetMainAndList() throws Exception {
        // Clears earlier rows for these addresses so the list order and the main-repository count
        // start from a known state.
        UpBatchUpgradeTest.jdbc.update("DELETE FROM up_image_repository WHERE url LIKE ?", "127.0.0.1:5000/weaver-%");
        JSONObject res = up("_addImageRepository", null, "name", "harbor-a", "url", "127.0.0.1:5000/weaver-a", "isMain", "1");
        assertEquals(res.toJSONString(), 1, res.getIntValue("status"));
        // Added without isMain, so it only becomes main through _setMainRepository below.
        String second = up("_addImageRepository", null, "name", "harbor-b", "url", "127.0.0.1:5000/weaver-b").getString("id");
        // an address is added once
        assertEquals(0, up("_addImageRepository", null, "url", "127.0.0.1:5000/weaver-a").getIntValue("status"));
        JSONArray list = up("_getImageRepositories", null).getJSONArray("repositories");
        // The main repository comes first in the list, here harbor-a.
        assertEquals("harbor-a", list.getJSONObject(0).getString("name"));
        assertEquals(1, list.getJSONObject(0).getIntValue("isMain"));
        // Exactly one entry carries isMain 1 even with two repositories added.
        assertEquals(1, list.stream().filter(r -> ((JSONObject) r).getIntValue("isMain") == 1).count());

        // Making harbor-b main moves it to the head of the list and leaves the count of main
        // entries at one, so harbor-a lost its flag.
        assertEquals(1, up("_setMainRepository", null, "id", second).getIntValue("status"));
        list = up("_getImageRepositories", null).getJSONArray("repositories");
        assertEquals("harbor-b", list.getJSONObject(0).getString("name"));
        assertEquals(1, list.stream().filter(r -> ((JSONObject) r).getIntValue("isMain") == 1).count());
        // An id with no repository row is refused with status 0.
        assertEquals(0, up("_setMainRepository", null, "id", "999999").getIntValue("status"));
    }

    @Test
    public void upgradeSettingsSavedAndReadBack() throws Exception {
        // Saved without a task id, so the values are kept in the stored settings.
        JSONObject res = up("_saveUpgradeSettings", null, "autoUpdateImageMode", "manualAlways", "enableAutoDeploy", "1",
                "valuesYamlPath", chart.getPath());
        assertEquals(res.toJSONString(), 1, res.getIntValue("status"));
        res = up("_getUpgradeSettings", null);
        assertEquals("manualAlways", res.getString("autoUpdateImageMode"));
        // enableAutoDeploy=1 is read back under the key canAutoDeploy.
        assertEquals("1", res.getString("canAutoDeploy"));
        assertEquals(chart.getPath(), res.getString("valuesYamlPath"));
        // A mode outside the accepted names is refused with status 0.
        assertEquals(0, up("_saveUpgradeSettings", null, "autoUpdateImageMode", "sometimes").getIntValue("status"));
    }

    @Test
    public void configFilesImageUpdateAndLastWorkThenClear() throws Exception {
        // A pending configuration folder whose properties file must end up in the external config
        // folder.
        File conf = new File(pendingConfig, "demo-conf");
        conf.mkdirs();
        Files.write(new File(conf, "docker-demo.properties").toPath(), "demo.key=applied\n".getBytes(StandardCharsets.UTF_8));
        // Stored settings used by the task below: auto deploy on and the chart folder as values
        // path.
        up("_saveUpgradeSettings", null, "enableAutoDeploy", "1", "valuesYamlPath", chart.getPath());
        String taskId = taskWithPackage();
        try {
            // this time automatically, not kept in the settings
            assertEquals(1, up("_saveUpgradeSettings", taskId, "autoUpdateImageMode", "autoOnce").getIntValue("status"));
            // Emptied so the message check further down sees only this run's pushed messages.
            UpBatchUpgradeTest.pushed.clear();
            assertEquals(1, up("_autoUpgrade", taskId).getIntValue("status"));
            // Blocks until the task reaches an end state and returns its status answer.
            JSONObject res = UpBatchUpgradeTest.waitEnd(taskId);
            assertEquals(res.toJSONString(), "upgradeSuccess", res.getString("upStatus"));

            // the configuration folder applied and moved to configed
            File applied = new File(RuntimeUtil.getExtConfigFilePath(), "docker-demo.properties");
            assertTrue(new String(Files.readAllBytes(applied.toPath()), StandardCharsets.UTF_8).contains("demo.key=applied"));
            // The source folder is gone after being applied.
            assertFalse(conf.exists());
            assertTrue(new File(GCONSTUClient.sqlExecuteRootPath + "public/configed/demo-conf").isDirectory());
            // helm upgraded the release in the chart's folder with its values file
            File helm = new File(System.getenv("HELM_STANDIN_HOME"));
            // requests.log records the working folder and command line of each helm call.
            String requests = new String(Files.readAllBytes(new File(helm, "requests.log").toPath()), StandardCharsets.UTF_8);
            assertTrue(requests, requests.contains("cwd=" + chart.getPath() + " helm upgrade weaver-e10 -f values.yaml ."));
            File[] revisions = new File(helm, "releases/weaver-e10").listFiles();
            // The newest revision folder is numbered by the count of revision folders, e.g. three
            // folders give releases/weaver-e10/3/values.yaml.
            File last = new File(helm, "releases/weaver-e10/" + revisions.length + "/values.yaml");
            // The deployed values match the chart's values.yaml exactly as start() wrote it.
            assertEquals("image:\n  tag: 10.0.2501.01\n", new String(Files.readAllBytes(last.toPath()), StandardCharsets.UTF_8));
            // the last work: the IM configuration told the package's version, the cluster written
            String im = new String(Files.readAllBytes(new File(RuntimeUtil.getExtConfigFilePath(), "im.properties").toPath()), StandardCharsets.UTF_8);
            assertTrue(im, im.contains("10.0.2502.01"));
            // The cluster manifest is named after the task, upCluster_<taskId>.json.
            assertTrue(new File(GCONSTUClient.upManifestPath, "upCluster_" + taskId + ".json").isFile());
            String all = String.join("\n", UpBatchUpgradeTest.pushed);
            // Both progress messages must appear among the pushed messages, joined so one
            // assertion covers them.
            assertTrue(all, all.contains("自动更新镜像完成") && all.contains("配置文件处理成功"));

            assertEquals(1, up("_clearUpTask", taskId).getIntValue("status"));
            // After _clearUpTask the task manager no longer knows the task.
            assertEquals(null, TaskManager.getInstance().getUpTaskByTaskId(taskId));
        } finally {
            // Runs even after a successful clear, so a failing assertion above never leaves the
            // task behind.
            up("_forceClearUpTask", taskId);
        }
    }

    @Test
    public void aConfigFolderThatFailsToApplyStopsTheUpgrade() throws Exception {
        File bad = new File(pendingConfig, "bad-conf");
        bad.mkdirs();
        // a broken unicode escape: the file cannot be read
        Files.write(new File(bad, "broken.properties").toPath(), "demo.key=\\uZZZZ\n".getBytes(StandardCharsets.UTF_8));
        // The package task is prepared after the broken folder exists, so the configuration step
        // meets it.
        String taskId = taskWithPackage();
        try {
            assertEquals(1, up("_autoUpgrade", taskId).getIntValue("status"));
            JSONObject res = UpBatchUpgradeTest.waitEnd(taskId);
            assertEquals(res.toJSONString(), "failed", res.getString("upStatus"));
            // The failure is reported on the configFileProcess step, before any image update.
            assertEquals("configFileProcess", res.getString("failedStep"));
            // A folder that fails to apply stays in pending config instead of moving to configed.
            assertTrue(new File(bad, "broken.properties").isFile());
            // the folder mended, the upgrade goes on from the step that failed
            Files.write(new File(bad, "broken.properties").toPath(), "demo.key=mended\n".getBytes(StandardCharsets.UTF_8));
            // This task's image mode is set before resuming.
            up("_saveUpgradeSettings", taskId, "autoUpdateImageMode", "manualOnce");
            // Resumes from the failed step; the mended file now applies and the rest of the
            // upgrade runs to success.
            assertEquals(1, up("_continueExecute", taskId).getIntValue("status"));
            res = UpBatchUpgradeTest.waitEnd(taskId);
            assertEquals(res.toJSONString(), "upgradeSuccess", res.getString("upStatus"));
        } finally {
            up("_forceClearUpTask", taskId);
            // The bad folder is removed either way, since a leftover broken folder would fail the
            // configuration step of any later task.
            FileUtil.del(bad);
        }
    }
}
