/*
 * Decides whether a Docker upgrade task updates its container image automatically, by running helm
 * in the directory of a values file, or leaves the update to the user. It combines settings from
 * the Docker config file (enableAutoDeploy, valuesYamlPath, autoUpdateImageMode, testAuto) with
 * the mode stored on the task and a mode sent with the request. The request mode wins, then the
 * task, then the config, and otherwise the result is manual with confirmation required. The two
 * build methods only describe that decision for a page, while `autoUpdateImage` (also reached
 * through `continueExecute`) acts on it. The static helpers turn setting strings into modes and
 * write the chosen mode back to the config file.
 */
package weaver.monitor.upgrade.dockerup.impl;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.setting.Setting;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.util.Util;

public class DockerAutoUpdateImageState extends DockerState {
    private static final Logger logger = LogManager.getLogger(DockerAutoUpdateImageState.class);
    /**
     * The same key names the config entry, the request attribute and the output field.
     */
    private static final String KEY_AUTO_UPDATE_IMAGE_MODE = "autoUpdateImageMode";
    private static final String MODE_AUTO = "auto";
    private static final String MODE_MANUAL = "manual";
    /**
     * These four values are what `buildUpgradeSettingsConfig` reports. `parseSettingSelection` and
     * `resolveModeFromRequest` accept them in any case and with `_` or `-` separators.
     */
    private static final String SETTING_AUTO_ONCE = "autoOnce";
    private static final String SETTING_AUTO_ALWAYS = "autoAlways";
    private static final String SETTING_MANUAL_ONCE = "manualOnce";
    private static final String SETTING_MANUAL_ALWAYS = "manualAlways";
    private static final String VALUES_YAML = "values.yaml";
    private static final String VALUES_YML = "values.yml";

    /**
     * Produces the mode to show, whether auto deploy is possible, and whether the user must
     * confirm. Confirmation is dropped only when the mode is auto and auto deploy is possible. A
     * mode that resolves to manual from the task or config keeps "needConfirm"="1" with no reason.
     * For example, config "ignore" becomes manual with `resolved.needConfirm` false, so none of
     * the branches changes it.
     */
    public JSONObject buildAutoUpdateImageConfig(
            UpTask upTask) {
        String enableAutoDeploy = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "enableAutoDeploy"), "0");
        String valuesYamlPath = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "valuesYamlPath"), "");
        File valuesFile = resolveValuesFile(valuesYamlPath);
        boolean valuesYamlExists = valuesFile != null;
        String configuredMode = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, KEY_AUTO_UPDATE_IMAGE_MODE), "");

        // Auto deploy needs the flag to be exactly "1" and a values file that `resolveValuesFile`
        // can find.
        boolean canAutoDeploy = "1".equals(enableAutoDeploy) && valuesYamlExists;
        ResolvedMode resolved = resolveModeWithSource(upTask, configuredMode);
        String outputMode = resolved.mode;
        boolean needConfirm = true;
        String reason = "";

        if (MODE_AUTO.equals(outputMode) && canAutoDeploy) {
            needConfirm = false;
        } else if (MODE_AUTO.equals(outputMode) && !canAutoDeploy) {
            reason = "当前环境不满足自动更新镜像条件，请确认后再继续";
        } else if (resolved.needConfirm) {
            outputMode = MODE_MANUAL;
            reason = "未配置自动更新镜像方式，请确认后再继续";
        }

        JSONObject data = new JSONObject();
        data.put(KEY_AUTO_UPDATE_IMAGE_MODE, outputMode);
        data.put("canAutoDeploy", canAutoDeploy ? "1" : "0");
        data.put("needConfirm", needConfirm ? "1" : "0");
        if (StrUtil.isNotBlank(reason)) {
            data.put("reason", reason);
        }
        return data;
    }

    /**
     * Turns the resolved mode into one of the four setting values. "Always" is reported only when
     * the task mode equals the configured mode. Worked cases: task auto with config auto gives
     * autoAlways; task auto with config manual gives autoOnce; no task mode with config manual
     * gives manualAlways; neither gives manualOnce. A task mode of "unknown" normalizes to blank,
     * so the config decides.
     */
    public JSONObject buildUpgradeSettingsConfig(UpTask upTask) {
        String enableAutoDeploy = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "enableAutoDeploy"), "0");
        String valuesYamlPath = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "valuesYamlPath"), "");
        File valuesFile = resolveValuesFile(valuesYamlPath);
        boolean canAutoDeploy = "1".equals(enableAutoDeploy) && valuesFile != null;
        String configuredMode = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, KEY_AUTO_UPDATE_IMAGE_MODE), "");
        String configMode = normalizeMode(configuredMode);
        String taskMode = normalizeMode(upTask == null ? "" : upTask.getAutoUpdateImageMode());
        String settingMode;
        if (StrUtil.isNotBlank(taskMode)) {
            boolean persist = StrUtil.isNotBlank(configMode) && taskMode.equalsIgnoreCase(configMode);
            settingMode = toSettingMode(taskMode, persist);
        } else if (StrUtil.isNotBlank(configMode)) {
            settingMode = toSettingMode(configMode, true);
        } else {
            settingMode = SETTING_MANUAL_ONCE;
        }

        JSONObject data = new JSONObject();
        data.put(KEY_AUTO_UPDATE_IMAGE_MODE, settingMode);
        data.put("canAutoDeploy", canAutoDeploy ? "1" : "0");
        return data;
    }

    @Override
    public JSONObject autoUpdateImage(HttpServletRequest request) {
        // The task id is read from a request attribute, not a request parameter.
        String taskId = (String) request.getAttribute("taskId");
        if (Util.isBlank(taskId)) {
            return failed("未找到要升级的任务!");
        }
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if (upTask == null) {
            return failed("后台未找到本次升级的进程,请重新升级!");
        }

        String targetPage = Util.null2String(request.getAttribute("targetPage"));
        if (!Util.isBlank(targetPage)) {
            // `targetPage` is static on `UpTask`, so this overwrites the page used by every task's
            // websocket sends, including those in `doAutoDeploy`.
            UpTask.targetPage = targetPage;
        }

        String enableAutoDeploy = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "enableAutoDeploy"), "0");
        String valuesYamlPath = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "valuesYamlPath"), "");
        File valuesFile = resolveValuesFile(valuesYamlPath);
        boolean valuesYamlExists = valuesFile != null;
        boolean canAutoDeploy = "1".equals(enableAutoDeploy) && valuesYamlExists;
        String configuredMode = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, KEY_AUTO_UPDATE_IMAGE_MODE), "");
        String requestedMode = resolveModeFromRequest(request);
        // After mapping, any request mode other than auto or manual is rejected. For example,
        // "xyz" fails, while "ignore" maps to manual and passes.
        if (StrUtil.isNotBlank(requestedMode) && !MODE_AUTO.equals(requestedMode) && !MODE_MANUAL.equals(requestedMode)) {
            return failed("无效的镜像更新方式");
        }
        ResolvedMode resolved = resolveModeWithSource(upTask, configuredMode);
        String effectiveMode = StrUtil.isNotBlank(requestedMode) ? requestedMode : resolved.mode;

        if (StrUtil.isNotBlank(requestedMode)) {
            // Storing the requested mode on the task makes later resolution by the build methods
            // or `continueExecute` pick it up. The config file is not written here.
            upTask.setAutoUpdateImageMode(requestedMode);
        }

        // Asks for confirmation only when the request gave no mode and neither the task nor the
        // config holds one.
        if (StrUtil.isBlank(requestedMode) && resolved.needConfirm) {
            JSONObject res = failed("未配置自动更新镜像方式，请确认后再继续");
            res.put("needConfirm", "1");
            res.put("reason", "未配置自动更新镜像方式，请确认后再继续");
            return res;
        }

        // 镜像自动更新测试时直接返回成功
        String testAuto = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "testAuto"),"");
        // The test switch is checked after validation and the confirmation step but before the
        // auto-deploy conditions. It therefore reports success even for manual mode or when no
        // values file exists.
        if ("1".equals(testAuto)) {
            return successed("已成功自动更新镜像");
        }

        if (MODE_AUTO.equals(effectiveMode)) {
            if (!canAutoDeploy) {
                JSONObject res = failed("当前环境不满足自动更新镜像条件，请确认后再继续");
                res.put("needConfirm", "1");
                res.put("reason", "当前环境不满足自动更新镜像条件，请确认后再继续");
                return res;
            }
            // `doAutoDeploy` re-checks the flag and the file itself, so it stays guarded if called
            // from elsewhere.
            return doAutoDeploy(upTask, enableAutoDeploy, valuesFile, valuesYamlPath);
        }
        return successed("已确认手动更新镜像");
    }

    /**
     * Runs helm with the values file's directory as the working directory and passes only the file
     * name, so helm resolves both the file and the chart "." there. Any exception from the
     * websocket sends or the command becomes a failed result carrying the exception message.
     */
    private JSONObject doAutoDeploy(UpTask upTask, String enableAutoDeploy, File valuesFile, String valuesYamlPath) {
        if (!"1".equals(enableAutoDeploy)) {
            return failed("未开启自动更新镜像（enableAutoDeploy=0）");
        }
        if (valuesFile == null) {
            return failed("未配置valuesYamlPath或文件不存在");
        }
        File workDir = valuesFile.getParentFile();
        if (workDir == null || !workDir.exists()) {
            return failed("valuesYamlPath所在目录不存在");
        }
        try {
            WebSocketUtil webSocket = upTask.webSocket;
            WSMsgBody wsMsgBody = new WSMsgBody();
            webSocket.send(wsMsgBody.change("镜像更新", "开始自动更新镜像...", upTask.getPercent(), upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 20L);

            String cmd = "helm upgrade weaver-e10 -f " + valuesFile.getName() + " .";
            CommandUtil.execSystemCommand(cmd, workDir.getAbsolutePath());

            webSocket.send(wsMsgBody.change("镜像更新", "自动更新镜像完成", upTask.getPercent(), upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 20L);
            return successed("自动更新镜像完成");
        } catch (Exception e) {
            logger.error("自动更新镜像失败", e);
            return failed("自动更新镜像失败：" + e.getMessage());
        }
    }

    /**
     * Reads the "autoUpdateImageMode" attribute, falling back to "mode". Setting-style values
     * collapse to a bare mode, so "Auto_Always" becomes "autoalways" and then auto. Anything else
     * goes through `normalizeMode`, so "XYZ" returns "xyz", which the caller rejects.
     */
    private String resolveModeFromRequest(HttpServletRequest request) {
        String mode = Util.null2String(request.getAttribute(KEY_AUTO_UPDATE_IMAGE_MODE));
        if (StrUtil.isBlank(mode)) {
            mode = Util.null2String(request.getAttribute("mode"));
        }
        String normalizedSelection = normalizeSettingSelection(mode);
        if ("autoonce".equals(normalizedSelection) || "autoalways".equals(normalizedSelection)) {
            return MODE_AUTO;
        }
        if ("manualonce".equals(normalizedSelection) || "manualalways".equals(normalizedSelection)) {
            return MODE_MANUAL;
        }
        return normalizeMode(mode);
    }

    /**
     * Creates the config file if it is missing, then writes this single key back. Failures are
     * logged and never thrown, so callers cannot tell whether the write succeeded.
     */
    public static void persistMode(String mode) {
        try {
            File file = FileUtil.file(ConfigPath.DOCKER_CONFIG_PATH);
            if (!file.exists()) {
                FileUtil.touch(file);
            }
            Setting setting = new Setting(ConfigPath.DOCKER_CONFIG_PATH);
            setting.set(KEY_AUTO_UPDATE_IMAGE_MODE, mode);
            setting.store(ConfigPath.DOCKER_CONFIG_PATH);
        } catch (Exception e) {
            logger.error("保存镜像更新模式失败", e);
        }
    }

    /**
     * The task's mode takes precedence over the configured one. When neither yields a value, the
     * result is manual with `needConfirm` true, and that flag is the only signal that nothing was
     * set.
     */
    private ResolvedMode resolveModeWithSource(UpTask upTask, String configuredMode) {
        String taskMode = normalizeMode(upTask == null ? "" : upTask.getAutoUpdateImageMode());
        if (StrUtil.isNotBlank(taskMode)) {
            return new ResolvedMode(taskMode, false);
        }
        String configMode = normalizeMode(configuredMode);
        if (StrUtil.isNotBlank(configMode)) {
            return new ResolvedMode(configMode, false);
        }
        return new ResolvedMode(MODE_MANUAL, true);
    }

    private static class ResolvedMode {
        private final String mode;
        private final boolean needConfirm;

        private ResolvedMode(String mode, boolean needConfirm) {
            this.mode = mode;
            this.needConfirm = needConfirm;
        }
    }

    /**
     * Blank input and "unknown" map to "", and "ignore"/"ignoreforever" map to manual. Any other
     * text is only trimmed and lowercased, not validated, so callers must compare the result with
     * auto or manual themselves.
     */
    private static String normalizeMode(String mode) {
        if (StrUtil.isBlank(mode)) {
            return "";
        }
        String lower = mode.trim().toLowerCase();
        if ("unknown".equals(lower)) {
            return "";
        }
        if ("ignore".equals(lower) || "ignoreforever".equals(lower)) {
            return MODE_MANUAL;
        }
        return lower;
    }

    /**
     * Removing `_` and `-` after lowercasing makes "auto-once", "AUTO_ONCE" and "autoOnce" all
     * equal "autoonce".
     */
    private static String normalizeSettingSelection(String mode) {
        if (StrUtil.isBlank(mode)) {
            return "";
        }
        String normalized = mode.trim().toLowerCase();
        return normalized.replace("_", "").replace("-", "");
    }

    /**
     * Returns null for blank or unrecognized input. A bare "auto" or "manual" counts as a
     * one-time, non-persisted choice.
     */
    public static SettingSelection parseSettingSelection(String selection) {
        String normalized = normalizeSettingSelection(selection);
        if (StrUtil.isBlank(normalized)) {
            return null;
        }
        if ("autoonce".equals(normalized)) {
            return new SettingSelection(MODE_AUTO, false);
        }
        if ("autoalways".equals(normalized)) {
            return new SettingSelection(MODE_AUTO, true);
        }
        if ("manualonce".equals(normalized)) {
            return new SettingSelection(MODE_MANUAL, false);
        }
        if ("manualalways".equals(normalized)) {
            return new SettingSelection(MODE_MANUAL, true);
        }
        if (MODE_AUTO.equals(normalized)) {
            return new SettingSelection(MODE_AUTO, false);
        }
        if (MODE_MANUAL.equals(normalized)) {
            return new SettingSelection(MODE_MANUAL, false);
        }
        return null;
    }

    /**
     * The input is normalized again, and anything that is neither auto nor manual falls back to
     * manualOnce.
     */
    private String toSettingMode(String mode, boolean persist) {
        String normalized = normalizeMode(mode);
        if (MODE_AUTO.equals(normalized)) {
            return persist ? SETTING_AUTO_ALWAYS : SETTING_AUTO_ONCE;
        }
        if (MODE_MANUAL.equals(normalized)) {
            return persist ? SETTING_MANUAL_ALWAYS : SETTING_MANUAL_ONCE;
        }
        return SETTING_MANUAL_ONCE;
    }

    public static class SettingSelection {
        private final String mode;
        private final boolean persist;

        private SettingSelection(String mode, boolean persist) {
            this.mode = mode;
            this.persist = persist;
        }

        public String getMode() {
            return mode;
        }

        public boolean isPersist() {
            return persist;
        }
    }

    /**
     * Resuming runs the whole `autoUpdateImage` flow again on the same request, including
     * validation and the test switch.
     */
    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        return autoUpdateImage(request);
    }

    /**
     * A path to an existing file is used as is, whatever its name. A directory is searched for
     * values.yaml first, then values.yml. A blank path, a missing path, or a directory with
     * neither file yields null, which callers treat as "cannot auto deploy".
     */
    private File resolveValuesFile(String valuesYamlPath) {
        if (StrUtil.isBlank(valuesYamlPath)) {
            return null;
        }
        File file = FileUtil.file(valuesYamlPath);
        if (!file.exists()) {
            return null;
        }
        if (file.isDirectory()) {
            File yaml = new File(file, VALUES_YAML);
            if (yaml.exists()) {
                return yaml;
            }
            File yml = new File(file, VALUES_YML);
            if (yml.exists()) {
                return yml;
            }
            return null;
        }
        return file;
    }
}
