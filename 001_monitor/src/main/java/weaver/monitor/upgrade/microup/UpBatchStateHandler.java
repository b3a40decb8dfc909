/*
 * Serves the upgrade requests, each finding its UpTask in the TaskManager singleton through the
 * request's taskId attribute. Most operations answer taskGone when no task matches. Choosing
 * packages, checking the code, selecting servers and the pre-upgrade steps are handed to the three
 * State objects, while this class moves the task's status between them. autoUpgrade and
 * continueExecute call start, which marks the task running and launches a daemon thread. In that
 * thread, run takes each batch of servers through the eight BATCH_STEPS in order, updates index
 * and percent, and sends each message on the task's websocket. A failing step records failedStep
 * and FAILED and ends the thread, so continueExecute can resume at that batch and step. A stop
 * request is checked before each step.
 */
package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.util.WebUtils;

import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.upgrade.domain.SelectServerVO;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.entity.UpStatusEnum;
import weaver.monitor.upgrade.microup.impl.SelectServerState;
import weaver.monitor.upgrade.microup.impl.UpgradeStepState;
import weaver.monitor.upgrade.microup.impl.UploadPackageState;
import weaver.monitor.util.Util;

/**
 * The operations of the non-container upgrade (UpBatchController): the task, the package, the
 * servers, and the upgrade, which runs its steps batch by batch in its own thread and reports on
 * the task's websocket. The steps are done by the flow's states.
 */
public class UpBatchStateHandler {

    private static final Logger logger = LogManager.getLogger("weaver.monitor.upgrade");

    /**
     * One handler, and one instance of each state, serves every request. The task acted on comes
     * from each request.
     */
    private static final UpBatchStateHandler instance = new UpBatchStateHandler();

    private final TaskManager taskManager = TaskManager.getInstance();
    private final UpPackageFileUtil packageUtil = new UpPackageFileUtil();
    private final State uploadState = new UploadPackageState();
    private final State selectState = new SelectServerState();
    private final State stepState = new UpgradeStepState();

    /** the steps of one batch, in order */
    static final String[] BATCH_STEPS = {"stopServer", "unzipPackage", "bakFiles", "bakDB", "overwriteFile", "executeSql", "restartServer", "lastWork"};
    /**
     * Matched by position with BATCH_STEPS: run uses the same index s for both, so the two arrays
     * must keep the same length and order.
     */
    static final String[] STEP_TITLES = {"停止服务", "解压升级包", "备份文件", "备份数据库", "覆盖文件", "执行脚本", "启动服务", "升级后处理"};

    public static UpBatchStateHandler getInstance() {
        return instance;
    }

    /**
     * A missing or blank taskId attribute gives null, which callers turn into taskGone.
     */
    protected UpTask task(HttpServletRequest request) {
        return taskManager.getUpTaskByTaskId((String) request.getAttribute("taskId"));
    }

    protected static JSONObject taskGone() {
        return UpHelper.failed("当前任务已经被取消！请重新升级");
    }

    public JSONObject createTask(HttpServletRequest request) {
        UpTask upTask = taskManager.createUpTask();
        String targetPage = Util.null2String(request.getAttribute("targetPage"));
        // targetPage is static on UpTask, so setting it changes where every task's websocket
        // messages go, not only this task's.
        if (!Util.isBlank(targetPage)) {
            UpTask.targetPage = targetPage;
        }
        // Stores the new id on the request, so any handling later in this same request finds the
        // new task.
        request.setAttribute("taskId", upTask.getTaskId());
        JSONObject res = UpHelper.successed("创建升级任务成功");
        res.put("taskId", upTask.getTaskId());
        return res;
    }

    /**
     * The code to continue an interrupted upgrade is the task's id.
     */
    public JSONObject verifyReconnectUpgradeCode(HttpServletRequest request) {
        UpTask upTask = task(request);
        if (upTask == null) return UpHelper.failed("没有可以断点继续的升级任务");
        // The task was found by the taskId attribute, so the check passes only when reconnectCode
        // (trimmed) equals that same id.
        if (!upTask.getTaskId().equals(Util.null2String(request.getAttribute("reconnectCode")).trim())) {
            return UpHelper.failed("断点继续升级口令不正确");
        }
        return UpHelper.successed("口令正确");
    }

    public JSONObject reconnectUpgrade(HttpServletRequest request) {
        UpTask upTask = task(request);
        if (upTask == null) return taskGone();
        // Only a FAILED task can be resumed. continueExecute then checks again, under the
        // handler's lock, that no run is active.
        if (upTask.getStatus() != UpStatusEnum.FAILED) return UpHelper.failed("升级任务没有中断，无需断点继续");
        return continueExecute(request);
    }

    /**
     * The task as it is: its packages, servers and step.
     */
    public JSONObject startUpgrade(HttpServletRequest request) {
        UpTask upTask = task(request);
        if (upTask == null) return taskGone();
        JSONObject res = UpHelper.successed("获取升级任务成功");
        res.put("packageinfo", upTask.getUpgradePackages());
        res.put("servers", upTask.getSelectedServers().values());
        return res;
    }

    /**
     * Clears the task; refused while its upgrade runs.
     */
    public JSONObject stopUpgrade(HttpServletRequest request) {
        UpTask upTask = task(request);
        if (upTask == null) return taskGone();
        // A running upgrade can only be cleared by forceStopUpgrade.
        if (upTask.isRunning()) return UpHelper.failed("升级正在执行中，不能清理升级任务");
        upTask.setStatus(UpStatusEnum.STOPPED);
        taskManager.removeUpTask(request);
        return UpHelper.successed("清理升级任务成功");
    }

    /**
     * Clears the task even while its upgrade runs (the runner stops after its current step).
     */
    public JSONObject forceStopUpgrade(HttpServletRequest request) {
        UpTask upTask = task(request);
        if (upTask == null) return taskGone();
        // run reads this flag before each step, so the step in progress finishes first. The thread
        // keeps its own reference to the task after it is removed here, and it sends one last stop
        // message.
        upTask.setStopRequested(true);
        upTask.setStatus(UpStatusEnum.STOPPED);
        taskManager.removeUpTask(request);
        return UpHelper.successed("强制清理升级任务成功");
    }

    /**
     * The package chosen for the task.
     */
    public JSONObject getUploadPackage(HttpServletRequest request) {
        UpTask upTask = task(request);
        if (upTask == null) return taskGone();
        JSONObject res = UpHelper.successed("获取升级包成功");
        res.put("packageinfo", upTask.getUpgradePackages());
        return res;
    }

    /**
     * The usable packages the monitor holds.
     */
    public JSONObject getHistoryPackage(HttpServletRequest request) {
        JSONObject res = UpHelper.successed("获取历史升级包成功");
        res.put("packageinfo", new ArrayList<>(packageUtil.getAllRefreshedNormalHistoryPackage().values()));
        return res;
    }

    /**
     * The zip files put into the upload directory by hand (not taken in yet).
     */
    public JSONObject getLocalPackage(HttpServletRequest request) {
        // Only names ending in .zip, in any letter case, are listed. listFiles gives null when the
        // directory does not exist, which yields an empty list.
        File[] files = new File(GCONSTUClient.uploadPackage_master).listFiles((d, n) -> n.toLowerCase().endsWith(".zip"));
        JSONArray list = new JSONArray();
        for (File f : files == null ? new File[0] : files) {
            JSONObject o = new JSONObject();
            o.put("pgFileName", f.getName());
            o.put("pgSize", f.length());
            list.add(o);
        }
        JSONObject res = UpHelper.successed("获取本地升级包成功");
        res.put("packageinfo", list);
        return res;
    }

    /**
     * Takes an upload (multipart "file", with checkCode) or a local package (attribute fileName
     * of a file in the upload directory) into the history.
     */
    public JSONObject uploadPackage(HttpServletRequest request) {
        if (task(request) == null) return taskGone();
        String checkCode = Util.null2String(request.getAttribute("checkCode"));
        try {
            File dir = new File(GCONSTUClient.uploadPackage_master);
            // Creates the upload directory before any file is written into it.
            dir.mkdirs();
            File file;
            String fileName;
            // Unwraps request wrappers to find the multipart request. It is null for a plain
            // request, which falls through to the local-file branch.
            MultipartHttpServletRequest multipart = WebUtils.getNativeRequest(request, MultipartHttpServletRequest.class);
            MultipartFile upload = multipart != null ? multipart.getFile("file") : null;
            if (upload != null) {
                // getName keeps only the last path element of the client's file name, so the file
                // is written directly in the upload directory.
                fileName = new File(Util.null2String(upload.getOriginalFilename())).getName();
                file = new File(dir, fileName);
                upload.transferTo(file.getAbsoluteFile());
            } else {
                fileName = new File(Util.null2String(request.getAttribute("fileName"))).getName();
                file = new File(dir, fileName);
                // A missing attribute gives the name "", which fails here, as does a name that is
                // not an existing file.
                if (Util.isBlank(fileName) || !file.isFile()) return UpHelper.failed("没有收到升级包文件");
            }
            // The package is stored first. The stored file name is then put on the request for
            // uploadState.uploadPackage, which finishes the upload.
            packageUtil.savePackage(file, fileName, checkCode);
            request.setAttribute("fileName", fileName);
        } catch (Exception e) {
            logger.error("上传升级包失败", e);
            return UpHelper.failed("文件上传异常!" + e.getMessage());
        }
        return uploadState.uploadPackage(request);
    }

    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        return weaverPackageUpNext(request, uploadState);
    }

    /**
     * The package chosen through the upload state of the upgrade (non-container or container).
     */
    protected JSONObject weaverPackageUpNext(HttpServletRequest request, State uploadState) {
        UpTask upTask = task(request);
        // The packages cannot change while batches are running.
        if (upTask != null && upTask.isRunning()) return UpHelper.failed("升级正在执行中，不能更换升级包");
        JSONObject res = uploadState.weaverPackageUpNext(request);
        if (upTask != null && res.getIntValue("status") == 1) {
            // Status 1 means success. When the package needs no check code, the task goes straight
            // to CHECK_CODE_VERIFIED and skips the verification step.
            upTask.setStatus(upTask.isNotNeedVerifyCheck() ? UpStatusEnum.CHECK_CODE_VERIFIED : UpStatusEnum.PACKAGE_CHOSEN);
        }
        return res;
    }

    public JSONObject verifyCheckCode(HttpServletRequest request) {
        return selectState.verifyCheckCode(request);
    }

    public JSONObject reChoosePackage(HttpServletRequest request) {
        UpTask upTask = task(request);
        if (upTask == null) return taskGone();
        if (upTask.isRunning()) return UpHelper.failed("升级正在执行中，不能重新选择升级包");
        // Resets the task to its created state: no packages, the check-code requirement back on,
        // and status CREATED.
        upTask.getUpgradePackages().clear();
        upTask.setNotNeedVerifyCheck(false);
        upTask.setStatus(UpStatusEnum.CREATED);
        return UpHelper.successed("请重新选择升级包");
    }

    public JSONObject getAllServerByTaskId(HttpServletRequest request) {
        return selectState.getAllServers(request);
    }

    public JSONObject selectServers(HttpServletRequest request) {
        return selectState.selectServers(request);
    }

    /**
     * The files the task's packages change (the entries under their rootDir).
     */
    public JSONObject downloadFileChangeLog(HttpServletRequest request) {
        UpTask upTask = task(request);
        if (upTask == null) return taskGone();
        List<String> files = new ArrayList<>();
        for (UpPackageFile upg : upTask.getUpgradePackages()) {
            // The root defaults to "ecology". With that root, the entry "ecology/WEB-INF/a.jsp"
            // becomes "WEB-INF/a.jsp", and directories and entries outside the root are left out.
            String root = (Util.isBlank(upg.getRootDir()) ? "ecology" : upg.getRootDir()) + "/";
            // Reads the decrypted package. The first package that cannot be read ends the whole
            // request with a failure.
            try (ZipFile zip = new ZipFile(upg.getDecryptPgFullPath())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (!e.isDirectory() && e.getName().startsWith(root)) {
                        files.add(e.getName().substring(root.length()));
                    }
                }
            } catch (Exception e) {
                return UpHelper.failed("读取升级包" + upg.getPgFileName() + "失败：" + e.getMessage());
            }
        }
        JSONObject res = UpHelper.successed("获取升级变更明细成功");
        res.put("fileName", "fileChangeLog_" + upTask.getTaskId() + ".txt");
        res.put("content", String.join("\n", files));
        res.put("files", files);
        return res;
    }

    public JSONObject transferPackage(HttpServletRequest request) {
        return stepState.transferPackage(request);
    }

    public JSONObject checkdb(HttpServletRequest request) {
        return stepState.checkDB(request);
    }

    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        return stepState.customerVerifyDbBak(request);
    }

    /**
     * Starts the upgrade of the chosen servers, batch by batch, in its own thread.
     */
    public synchronized JSONObject autoUpgrade(HttpServletRequest request) {
        UpTask upTask = task(request);
        if (upTask == null) return taskGone();
        if (upTask.isRunning()) return UpHelper.failed("升级正在执行中");
        // The upgrade can start only after the packages are transferred or the database is
        // checked.
        if (upTask.getStatus() != UpStatusEnum.PACKAGE_TRANSFERRED && upTask.getStatus() != UpStatusEnum.DB_CHECKED) {
            return UpHelper.failed("请先完成文件分发和数据库检测");
        }
        // A fresh run starts at batch 1, step 0.
        start(upTask, 1, 0);
        return UpHelper.successed("开始自动化升级");
    }

    /**
     * Continues a failed upgrade from the step that failed.
     */
    public synchronized JSONObject continueExecute(HttpServletRequest request) {
        UpTask upTask = task(request);
        if (upTask == null) return taskGone();
        if (upTask.isRunning()) return UpHelper.failed("升级正在执行中");
        if (upTask.getStatus() != UpStatusEnum.FAILED) return UpHelper.failed("升级没有失败的步骤，无需继续执行");
        // indexOf gives -1 for a null or unknown failedStep. Math.max turns that into step 0, and
        // a currentBatch of 0 into batch 1.
        int step = java.util.Arrays.asList(BATCH_STEPS).indexOf(upTask.getFailedStep());
        start(upTask, Math.max(upTask.getCurrentBatch(), 1), Math.max(step, 0));
        return UpHelper.successed("继续执行升级");
    }

    private void start(UpTask upTask, int fromBatch, int fromStep) {
        // Running is set before the thread starts. Because autoUpgrade and continueExecute are
        // synchronized, a second call sees isRunning and is refused.
        upTask.setRunning(true);
        upTask.setStopRequested(false);
        upTask.setStatus(UpStatusEnum.UPGRADING);
        // One unit per step of each batch: 3 batches give 3 × 8 = 24.
        upTask.setTotal(upTask.getBatches().size() * BATCH_STEPS.length);
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("taskId", upTask.getTaskId());
        // The thread gets a StepRequest holding only the taskId, because the servlet request ends
        // when this call returns.
        Thread t = new Thread(() -> run(upTask, new StepRequest(attributes), fromBatch, fromStep), "upgrade-" + upTask.getTaskId());
        // As a daemon thread, it does not keep the JVM alive at shutdown.
        t.setDaemon(true);
        t.start();
    }

    private void run(UpTask upTask, HttpServletRequest request, int fromBatch, int fromStep) {
        // The keys must match BATCH_STEPS. A missing key would give a null function, and its
        // NullPointerException would be caught in runStep and reported as a failed step.
        Map<String, Function<HttpServletRequest, JSONObject>> steps = new HashMap<>();
        steps.put("stopServer", stepState::stopServer);
        steps.put("unzipPackage", stepState::unzipPackage);
        steps.put("bakFiles", stepState::bakFiles);
        steps.put("bakDB", stepState::bakDB);
        steps.put("overwriteFile", stepState::overwriteFile);
        steps.put("executeSql", stepState::executeSql);
        steps.put("restartServer", stepState::restartServer);
        steps.put("lastWork", stepState::lastWork);
        try {
            // Batches are numbered from 1 in the map's iteration order, so a resumed run relies on
            // that order being the same as before.
            List<Entry<String, LinkedHashSet<SelectServerVO>>> batches = new ArrayList<>(upTask.getBatches().entrySet());
            for (int b = fromBatch; b <= batches.size(); b++) {
                Entry<String, LinkedHashSet<SelectServerVO>> batch = batches.get(b - 1);
                upTask.setCurrentBatch(b);
                List<String> ids = new ArrayList<>();
                batch.getValue().forEach(vo -> ids.add(vo.getServerId()));
                // Puts the batch's server ids on the task before any of its steps run.
                upTask.setRunningSelectServerIds(ids);
                send(upTask, "开始升级", "#########开始升级" + batch.getKey() + "：" + ids.size() + "个服务#########", false);
                // Only the first batch of a resumed run starts at fromStep. Every later batch
                // starts again at step 0.
                for (int s = b == fromBatch ? fromStep : 0; s < BATCH_STEPS.length; s++) {
                    if (upTask.isStopRequested()) {
                        send(upTask, "停止升级", "升级任务已被清理，升级停止", true);
                        return;
                    }
                    // The step's index across the whole run, counted from 1: batch 2, s = 2, with
                    // 8 steps gives 8 + 2 + 1 = 11.
                    int index = (b - 1) * BATCH_STEPS.length + s + 1;
                    upTask.setCurrentIndex(index);
                    // The share of steps done before this one, to one decimal: index 11 of 24
                    // gives 10 × 1000 / 24 = 416.67, which rounds to 417, so 41.7%.
                    upTask.setPercent(Math.round((index - 1) * 1000f / upTask.getTotal()) / 10f);
                    send(upTask, STEP_TITLES[s], "开始" + STEP_TITLES[s], false);
                    JSONObject res = runStep(steps.get(BATCH_STEPS[s]), BATCH_STEPS[s], STEP_TITLES[s], request);
                    // Any status other than 1 counts as a failure. The step is recorded so
                    // continueExecute can resume from it.
                    if (res.getIntValue("status") != 1) {
                        upTask.setFailedStep(BATCH_STEPS[s]);
                        upTask.setStatus(UpStatusEnum.FAILED);
                        send(upTask, STEP_TITLES[s] + "失败", res.getString("message"), true);
                        return;
                    }
                    send(upTask, STEP_TITLES[s], res.getString("message"), false);
                }
            }
            // Reached only when every batch has finished with no failure and no stop.
            succeed(upTask);
        } finally {
            // Clears running on every exit, including failure, stop and exceptions, so a later
            // continueExecute can start again.
            upTask.setRunning(false);
        }
    }

    /**
     * Runs the upgrade step (name, title): its answer, or a failure that tells of its exception.
     */
    protected static JSONObject runStep(Function<HttpServletRequest, JSONObject> step, String name, String title, HttpServletRequest request) {
        try {
            // An exception becomes a failure result, so the run records the step as failed instead
            // of the thread dying.
            return step.apply(request);
        } catch (Exception e) {
            logger.error("升级步骤" + name + "异常", e);
            // The failure text carries the exception's toString, which includes its class and
            // message.
            return UpHelper.failed(title + "出现异常：" + e);
        }
    }

    /**
     * A progress message of the task to the upgrade page's websocket.
     */
    protected static void send(UpTask upTask, String title, String message, boolean error) {
        // Each message carries the task's percent, index and total, and goes to the static
        // UpTask.targetPage. The error flag marks stop and failure messages.
        upTask.webSocket.send(new WSMsgBody().change(title, message, upTask.getPercent(), upTask.getCurrentIndex(), upTask.getTotal()),
                UpTask.targetPage, 20, error);
    }

    /**
     * The task ran every step: 100%, success, and the last message.
     */
    protected static void succeed(UpTask upTask) {
        // Clears the failed step, so the page's later polls report none.
        upTask.setFailedStep(null);
        upTask.setPercent(100.0f);
        upTask.setStatus(UpStatusEnum.SUCCESS);
        send(upTask, "升级成功", "升级成功", false);
    }

    /**
     * The task's messages from index msgIndex on, with its step and progress.
     */
    public JSONObject getUpgradeMessage(HttpServletRequest request) {
        UpTask upTask = task(request);
        if (upTask == null) return taskGone();
        int from = 0;
        try {
            Object msgIndex = request.getAttribute("msgIndex");
            // A missing or unreadable msgIndex starts from 0, which returns the whole history.
            from = msgIndex == null ? 0 : Integer.parseInt(String.valueOf(msgIndex).trim());
        } catch (NumberFormatException ignored) {
        }
        JSONObject res = UpHelper.successed("获取升级消息成功");
        List<JSONObject> messages = upTask.webSocket.getHistory(from);
        res.put("messages", messages);
        // The next index to ask for: from 5 with 3 new messages gives 8.
        res.put("msgIndex", from + messages.size());
        res.put("percent", upTask.getPercent());
        res.put("running", upTask.isRunning());
        res.put("upStatus", upTask.getStatus().getKey());
        res.put("failedStep", upTask.getFailedStep());
        return res;
    }

    public JSONObject showSuccessInfo(HttpServletRequest request) {
        return stepState.upgradeSuccess(request);
    }

    /**
     * Each chosen server's upgrade: its batch, step and result.
     */
    public JSONObject getProcessInfo(HttpServletRequest request) {
        UpTask upTask = task(request);
        if (upTask == null) return taskGone();
        JSONArray list = new JSONArray();
        for (UpProcess p : upTask.getUpProcessMap().values()) {
            // The process bean is converted to JSON, and its server info is replaced by that
            // server's main info.
            JSONObject o = (JSONObject) JSON.toJSON(p);
            o.put("serverInfo", p.getUpServerInfo() == null ? null : p.getUpServerInfo().getMainInfoMsg());
            list.add(o);
        }
        JSONObject res = UpHelper.successed("获取升级进程信息成功");
        res.put("processInfo", list);
        res.put("percent", upTask.getPercent());
        res.put("currentBatch", upTask.getCurrentBatch());
        res.put("running", upTask.isRunning());
        return res;
    }

    /**
     * The task's upgrade log (its file name and content).
     */
    public JSONObject downloadLog(HttpServletRequest request) {
        UpTask upTask = task(request);
        if (upTask == null) return taskGone();
        File log = new File(upTask.getLogPath());
        try {
            JSONObject res = UpHelper.successed("获取升级日志成功");
            res.put("fileName", log.getName());
            // A missing log file gives empty content rather than a failure. The file is read as
            // UTF-8.
            res.put("content", log.isFile() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "");
            return res;
        } catch (Exception e) {
            return UpHelper.failed("读取升级日志失败：" + e.getMessage());
        }
    }

    /**
     * The version information after the upgrade, written to upManifestPath for download.
     */
    public JSONObject exportVersion(HttpServletRequest request) {
        UpTask upTask = task(request);
        if (upTask == null) return taskGone();
        // Reloads the environment first, so the version written here comes from the newest
        // upgraded package.
        taskManager.reloadEnvInfo();
        // The true flag makes the object keep insertion order in the written file.
        JSONObject info = new JSONObject(true);
        info.put("sysVersion", taskManager.envInfo.getSysVersion());
        info.put("packages", upTask.getUpgradePackages());
        info.put("servers", upTask.getSelectedServers().values());
        // The file is named after the task, so exporting again overwrites the same file.
        File file = new File(GCONSTUClient.upManifestPath, "version_" + upTask.getTaskId() + ".json");
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), info.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return UpHelper.failed("导出版本信息失败：" + e.getMessage());
        }
        JSONObject res = UpHelper.successed("导出版本信息成功");
        res.put("fileName", file.getName());
        res.put("filePath", file.getAbsolutePath());
        return res;
    }

    /**
     * What failed, for quick handling: the failed step and the servers that failed in it.
     */
    public JSONObject fastDealInfo(HttpServletRequest request) {
        UpTask upTask = task(request);
        if (upTask == null) return taskGone();
        if (upTask.getStatus() != UpStatusEnum.FAILED) return UpHelper.failed("升级没有失败的步骤");
        JSONArray failedServers = new JSONArray();
        for (UpProcess p : upTask.getUpProcessMap().values()) {
            // A process with status 0 is counted as a failed server.
            if (p.getStatus() == 0) failedServers.add(JSON.toJSON(p));
        }
        JSONObject res = UpHelper.successed("获取失败信息成功");
        res.put("failedStep", upTask.getFailedStep());
        res.put("failedServers", failedServers);
        return res;
    }

    /**
     * The upgrade's switches, as they are set.
     */
    public JSONObject fastDealConfig(HttpServletRequest request) {
        JSONObject settings = new JSONObject(true);
        for (UpSettingEnum e : UpSettingEnum.values()) {
            // Each setting is listed under its enum constant's name.
            settings.put(e.name(), e.getPropVal(""));
        }
        JSONObject res = UpHelper.successed("获取升级设置成功");
        res.put("settings", settings);
        return res;
    }

    /**
     * The request the upgrade's thread hands its steps: only its own attributes.
     */
    public static class StepRequest extends HttpServletRequestWrapper {
        private final Map<String, Object> attributes;

        public StepRequest(Map<String, Object> attributes) {
            // Every request method not overridden here goes to a proxy that returns null, so a
            // method with a primitive return type would throw NullPointerException on unboxing.
            super((HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(StepRequest.class.getClassLoader(),
                    new Class<?>[]{HttpServletRequest.class}, (p, m, a) -> null));
            this.attributes = attributes;
        }

        @Override
        public Object getAttribute(String name) {
            // Attributes come only from the map built in start, which holds taskId and whatever
            // the steps set.
            return attributes.get(name);
        }

        @Override
        public void setAttribute(String name, Object o) {
            // Writes go into that same map, so a value set by one step is seen by the later steps
            // and batches of the run.
            attributes.put(name, o);
        }
    }
}
