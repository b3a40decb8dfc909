/*
 * Serves the container upgrade from one shared instance, covering three areas: the image
 * repository records in table up_image_repository, the upgrade settings split between
 * docker.properties and the current task, and the upgrade run itself. autoUpgrade, continueExecute
 * and autoUpdateImage each call start. start marks the task running and UPGRADING, then launches a
 * daemon thread whose run walks DOCKER_STEPS from a given index. Each step calls the matching
 * state method with a StepRequest that carries only taskId and an optional operationType. The
 * UpTask is shared by request threads and the worker, which both read and write running,
 * stopRequested, status, failedStep and percent. A failure records failedStep so a later request
 * can resume there.
 */
package weaver.monitor.upgrade.dockerup;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.dockerup.impl.DockerAutoUpdateImageState;
import weaver.monitor.upgrade.dockerup.impl.DockerConfigFileProcessState;
import weaver.monitor.upgrade.dockerup.impl.DockerLastWorkState;
import weaver.monitor.upgrade.dockerup.impl.DockerUploadPackageState;
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.entity.UpStatusEnum;
import weaver.monitor.upgrade.microup.UpBatchStateHandler;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

/**
 * The operations of the container upgrade (UpDockerController): the task and the package as in the
 * non-container upgrade, then the upgrade in its own thread through the docker states (the
 * configuration files, the image update, the last work), reporting on the task's websocket; with
 * the image repositories (table up_image_repository) and the upgrade settings (docker.properties).
 */
public class UpDockerStateHandler extends UpBatchStateHandler {

    /**
     * The single shared handler; the state objects below are created once with it and are reused
     * by every request and every upgrade thread.
     */
    private static final UpDockerStateHandler instance = new UpDockerStateHandler();

    /**
     * Used only for the package hand-off in weaverPackageUpNext; it is not one of DOCKER_STEPS.
     */
    private final DockerState uploadState = new DockerUploadPackageState();
    private final DockerState configState = new DockerConfigFileProcessState();
    /**
     * Typed as the concrete class, unlike the other states, because the settings methods call its
     * buildUpgradeSettingsConfig and buildAutoUpdateImageConfig, and autoUpdateImage uses its
     * static parse and persist helpers.
     */
    private final DockerAutoUpdateImageState imageState = new DockerAutoUpdateImageState();
    private final DockerState lastWorkState = new DockerLastWorkState();

    /** the steps of the container upgrade, in order */
    static final String[] DOCKER_STEPS = {"configFileProcess", "autoUpdateImage", "lastWork"};
    /**
     * Paired with DOCKER_STEPS by index, since run uses one counter for both arrays, so the two
     * must keep the same length and order.
     */
    static final String[] DOCKER_STEP_TITLES = {"配置文件处理", "镜像更新", "升级后处理"};

    public static UpDockerStateHandler getInstance() {
        return instance;
    }

    /**
     * Fetched from the Spring context on every call; the handler keeps no reference of its own.
     */
    private static JdbcTemplate jdbc() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /**
     * Delegates to the inherited two-argument form with the upload state, so
     * DockerUploadPackageState handles the package step of the container upgrade.
     */
    @Override
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        return weaverPackageUpNext(request, uploadState);
    }

    /**
     * The image repositories, the main one first.
     */
    public JSONObject getImageRepositories(HttpServletRequest request) {
        // is_main DESC puts the main repository (1) ahead of the others (0), with ties ordered by
        // id. The password column is not selected, so it is never part of the answer.
        List<JSONObject> list = jdbc().query("SELECT id, name, url, username, is_main, create_time FROM up_image_repository ORDER BY is_main DESC, id",
                (rs, i) -> {
                    JSONObject o = new JSONObject(true);
                    o.put("id", rs.getLong("id"));
                    o.put("name", rs.getString("name"));
                    o.put("url", rs.getString("url"));
                    o.put("username", rs.getString("username"));
                    o.put("isMain", rs.getInt("is_main"));
                    o.put("createTime", rs.getString("create_time"));
                    return o;
                });
        JSONObject res = UpHelper.successed("获取镜像仓库成功");
        res.put("repositories", list);
        return res;
    }

    /**
     * Adds a repository (name, url, username, password); the first one, or one with isMain "1",
     * becomes the main one.
     */
    public JSONObject addImageRepository(HttpServletRequest request) {
        // Values are read from request attributes; a missing one becomes an empty string before
        // trim.
        String url = Util.null2String(request.getAttribute("url")).trim();
        if (Util.isBlank(url)) return UpHelper.failed("镜像仓库地址不能为空");
        String name = Util.null2String(request.getAttribute("name")).trim();
        JdbcTemplate jdbc = jdbc();
        // The url is the uniqueness key: a duplicate is refused here, and the new row's id is
        // later found by url.
        if (jdbc.queryForObject("SELECT COUNT(*) FROM up_image_repository WHERE url=?", Integer.class, url) > 0) {
            return UpHelper.failed("镜像仓库" + url + "已存在");
        }
        // Counted before the insert, so an empty table makes the new repository the main one.
        // Example: no rows and no isMain attribute gives main = true.
        boolean main = "1".equals(Util.null2String(request.getAttribute("isMain")))
                || jdbc.queryForObject("SELECT COUNT(*) FROM up_image_repository", Integer.class) == 0;
        // Always inserted with is_main 0, and the main flag is applied afterwards through setMain
        // so only one row ends at 1. A blank name falls back to the url.
        jdbc.update("INSERT INTO up_image_repository (name, url, username, password, is_main, create_time) VALUES (?,?,?,?,?,?)",
                Util.isBlank(name) ? url : name, url, Util.null2String(request.getAttribute("username")),
                Util.null2String(request.getAttribute("password")), 0, Util.getCurrentTimeString());
        // Relies on url being unique, as checked above, to read back exactly one id.
        Long id = jdbc.queryForObject("SELECT id FROM up_image_repository WHERE url=?", Long.class, url);
        if (main) {
            setMain(id);
        }
        JSONObject res = UpHelper.successed("添加镜像仓库成功");
        res.put("id", id);
        return res;
    }

    /**
     * Makes the repository (id) the main one.
     */
    public JSONObject setMainRepository(HttpServletRequest request) {
        String id = Util.null2String(request.getAttribute("id")).trim();
        // The digit check runs first and || short-circuits, so Long.valueOf is never reached for
        // empty or non-numeric input.
        if (!id.matches("\\d+") || jdbc().queryForObject("SELECT COUNT(*) FROM up_image_repository WHERE id=?", Integer.class, Long.valueOf(id)) == 0) {
            return UpHelper.failed("镜像仓库不存在");
        }
        setMain(Long.valueOf(id));
        return UpHelper.successed("更改主仓库成功");
    }

    private void setMain(Long id) {
        // One statement sets the chosen row to 1 and every other row to 0, so at most one
        // repository is main afterwards; an id matching no row leaves all rows at 0.
        jdbc().update("UPDATE up_image_repository SET is_main=CASE WHEN id=? THEN 1 ELSE 0 END", id);
    }

    /**
     * The upgrade settings: the image update's mode (autoOnce, autoAlways, manualOnce,
     * manualAlways), whether it may run by itself and the values file.
     */
    public JSONObject getUpgradeSettings(HttpServletRequest request) {
        // Passed on as is even when it is null, as saveUpgradeSettings also does.
        UpTask upTask = task(request);
        JSONObject res = UpHelper.successed("获取升级设置成功");
        res.putAll(imageState.buildUpgradeSettingsConfig(upTask));
        // A missing or empty property falls back to "0" for auto deploy and to an empty values
        // path.
        res.put("enableAutoDeploy", StrUtil.emptyToDefault(PropUtil.getProperties(ConfigPath.DOCKER_CONFIG_PATH, "enableAutoDeploy"), "0"));
        res.put("valuesYamlPath", StrUtil.emptyToDefault(PropUtil.getProperties(ConfigPath.DOCKER_CONFIG_PATH, "valuesYamlPath"), ""));
        res.put("autoUpdateImageConfig", imageState.buildAutoUpdateImageConfig(upTask));
        return res;
    }

    /**
     * Saves the settings given: the mode (on the task; an "Always" one also in docker.properties),
     * enableAutoDeploy and valuesYamlPath.
     */
    public JSONObject saveUpgradeSettings(HttpServletRequest request) {
        // An empty selection leaves the mode unchanged; a non-empty one that parseSettingSelection
        // cannot read is refused before anything is written.
        String selection = Util.null2String(request.getAttribute("autoUpdateImageMode"));
        DockerAutoUpdateImageState.SettingSelection parsed = DockerAutoUpdateImageState.parseSettingSelection(selection);
        if (!Util.isBlank(selection) && parsed == null) {
            return UpHelper.failed("无效的镜像更新方式：" + selection);
        }
        String enableAutoDeploy = Util.null2String(request.getAttribute("enableAutoDeploy")).trim();
        // Validated before any write, so a bad value leaves the file untouched; a blank value
        // keeps what is stored.
        if (!Util.isBlank(enableAutoDeploy) && !"0".equals(enableAutoDeploy) && !"1".equals(enableAutoDeploy)) {
            return UpHelper.failed("enableAutoDeploy只能为0或1");
        }
        // Creates docker.properties when it is absent so the writes below have a file to update.
        FileUtil.touch(ConfigPath.DOCKER_CONFIG_PATH);
        if (!Util.isBlank(enableAutoDeploy)) {
            PropUtil.writeProperties(ConfigPath.DOCKER_CONFIG_PATH, "enableAutoDeploy", enableAutoDeploy);
        }
        // Unlike enableAutoDeploy, an empty valuesYamlPath is written and so clears the path; only
        // an absent attribute leaves the stored one.
        Object valuesYamlPath = request.getAttribute("valuesYamlPath");
        if (valuesYamlPath != null) {
            PropUtil.writeProperties(ConfigPath.DOCKER_CONFIG_PATH, "valuesYamlPath", String.valueOf(valuesYamlPath).trim());
        }
        UpTask upTask = task(request);
        // The mode goes onto the task when there is one; when isPersist holds, meaning an "Always"
        // selection, it is also stored through persistMode.
        if (parsed != null) {
            if (upTask != null) {
                upTask.setAutoUpdateImageMode(parsed.getMode());
            }
            if (parsed.isPersist()) {
                DockerAutoUpdateImageState.persistMode(parsed.getMode());
            }
        }
        JSONObject res = UpHelper.successed("保存升级设置成功");
        res.putAll(imageState.buildUpgradeSettingsConfig(upTask));
        return res;
    }

    /**
     * The image update asked by the page (its mode given); when the upgrade stopped at it, the
     * upgrade goes on after it.
     */
    public JSONObject autoUpdateImage(HttpServletRequest request) {
        UpTask upTask = task(request);
        if (upTask == null) return taskGone();
        // Refused while the worker thread runs, because both would drive the image state on the
        // same task.
        if (upTask.isRunning()) return UpHelper.failed("升级正在执行中");
        // The image update itself runs on the request thread, outside the lock.
        JSONObject res = imageState.autoUpdateImage(request);
        // The check and the start happen on the handler's monitor, the same one held by
        // autoUpgrade and continueExecute, so two requests cannot both start a run for the task.
        synchronized (this) {
            // Resumes only when this page-driven update succeeded (status 1) and the automatic run
            // had stopped FAILED at autoUpdateImage. It then starts from lastWork, index 2, with
            // operationType continue; otherwise only the update's answer is returned.
            if (res.getIntValue("status") == 1 && !upTask.isRunning() && upTask.getStatus() == UpStatusEnum.FAILED && "autoUpdateImage".equals(upTask.getFailedStep())) {
                start(upTask, Arrays.asList(DOCKER_STEPS).indexOf("lastWork"), "continue");
            }
        }
        return res;
    }

    /**
     * Starts the container upgrade of the task's package in its own thread.
     */
    @Override
    public synchronized JSONObject autoUpgrade(HttpServletRequest request) {
        UpTask upTask = task(request);
        if (upTask == null) return taskGone();
        if (upTask.isRunning()) return UpHelper.failed("升级正在执行中");
        // A task with no packages, or still at CREATED or PACKAGE_CHOSEN, has not finished
        // choosing and checking its package, so it may not start.
        if (upTask.getUpgradePackages().isEmpty() || upTask.getStatus() == UpStatusEnum.CREATED
                || upTask.getStatus() == UpStatusEnum.PACKAGE_CHOSEN) {
            return UpHelper.failed("请先选择升级包并完成校验");
        }
        // Resets to the first batch, then runs from step 0 with no operationType.
        upTask.setCurrentBatch(1);
        start(upTask, 0, null);
        return UpHelper.successed("开始自动化升级");
    }

    /**
     * Continues a failed upgrade from the step that failed (operationType "skipHook" leaves a
     * failed upgrade hook out).
     */
    @Override
    public synchronized JSONObject continueExecute(HttpServletRequest request) {
        UpTask upTask = task(request);
        if (upTask == null) return taskGone();
        if (upTask.isRunning()) return UpHelper.failed("升级正在执行中");
        if (upTask.getStatus() != UpStatusEnum.FAILED) return UpHelper.failed("升级没有失败的步骤，无需继续执行");
        String operationType = Util.null2String(request.getAttribute("operationType"));
        // indexOf returns -1 when failedStep is null or is not a docker step, and Math.max turns
        // that into 0, restarting from configFileProcess. Example: failedStep autoUpdateImage
        // gives index 1. A blank operationType becomes continue.
        start(upTask, Math.max(Arrays.asList(DOCKER_STEPS).indexOf(upTask.getFailedStep()), 0),
                Util.isBlank(operationType) ? "continue" : operationType);
        return UpHelper.successed("继续执行升级");
    }

    /**
     * The flags are set on the calling thread before the worker starts, so a second request
     * already sees running true and is refused.
     */
    private void start(UpTask upTask, int fromStep, String operationType) {
        upTask.setRunning(true);
        upTask.setStopRequested(false);
        upTask.setStatus(UpStatusEnum.UPGRADING);
        // Always 3, the number of docker steps, whatever fromStep is.
        upTask.setTotal(DOCKER_STEPS.length);
        // The worker gets a StepRequest carrying just taskId and, when given, operationType; the
        // step methods read these as request attributes.
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("taskId", upTask.getTaskId());
        if (operationType != null) {
            attributes.put("operationType", operationType);
        }
        Thread t = new Thread(() -> run(upTask, new StepRequest(attributes), fromStep), "upgrade-" + upTask.getTaskId());
        // A daemon thread, so a running upgrade does not keep the JVM from exiting.
        t.setDaemon(true);
        t.start();
    }

    private void run(UpTask upTask, HttpServletRequest request, int fromStep) {
        // Maps each name in DOCKER_STEPS to its state method; a name missing here would give
        // runStep a null function.
        Map<String, Function<HttpServletRequest, JSONObject>> steps = new HashMap<>();
        steps.put("configFileProcess", configState::configFileProcess);
        steps.put("autoUpdateImage", imageState::autoUpdateImage);
        steps.put("lastWork", lastWorkState::lastWork);
        try {
            for (int s = fromStep; s < DOCKER_STEPS.length; s++) {
                // Checked before each step, not during one, so a stop request takes effect only
                // once the current step returns.
                if (upTask.isStopRequested()) {
                    send(upTask, "停止升级", "升级任务已被清理，升级停止", true);
                    return;
                }
                // The progress at the start of step s, with one decimal: round(s*1000/3)/10. For
                // example, s=1 gives 333/10 = 33.3 and s=2 gives 66.7.
                upTask.setPercent(Math.round(s * 1000f / DOCKER_STEPS.length) / 10f);
                send(upTask, DOCKER_STEP_TITLES[s], "开始" + DOCKER_STEP_TITLES[s], false);
                JSONObject res = runStep(steps.get(DOCKER_STEPS[s]), DOCKER_STEPS[s], DOCKER_STEP_TITLES[s], request);
                // A null answer (a state that does not do this operation) or any status other than
                // 1 fails the run. failedStep and FAILED are stored for continueExecute and
                // autoUpdateImage, and the thread ends.
                if (res == null || res.getIntValue("status") != 1) {
                    String message = res == null ? DOCKER_STEP_TITLES[s] + "没有结果" : res.getString("message");
                    upTask.setFailedStep(DOCKER_STEPS[s]);
                    upTask.setStatus(UpStatusEnum.FAILED);
                    send(upTask, DOCKER_STEP_TITLES[s] + "失败", message, true);
                    return;
                }
                send(upTask, DOCKER_STEP_TITLES[s], res.getString("message"), false);
            }
            // Reached only after every step from fromStep has returned status 1.
            succeed(upTask);
        } finally {
            // running is cleared on every way out, including stop, failure and exceptions, so the
            // task can be started again; status stays as the path left it.
            upTask.setRunning(false);
        }
    }
}
