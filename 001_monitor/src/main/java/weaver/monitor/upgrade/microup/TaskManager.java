package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.controller.ExamineController;
import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.upgrade.adapter.repository.impl.UpPackageFileRepositoryImpl;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.UpStatusEnum;
import weaver.monitor.util.Util;

/**
 * The upgrade tasks in memory, by task id. One upgrade at a time: a task may be created only when
 * no other task is unfinished, and the operations of another task are refused while one is.
 */
public class TaskManager {

    private static final Logger logger = LogManager.getLogger("weaver.monitor.upgrade");

    /** the version of the upgrade tool (the monitor's) */
    public static String toolVersion = ExamineController.VERSION;
    /** added to every failure the upgrade pages show */
    public static String commonTip = "【如有疑问，请联系运维人员处理】";

    private static final TaskManager instance = new TaskManager();

    private final Map<String, UpTask> tasks = new ConcurrentHashMap<>();

    /** the environment being upgraded */
    public EnvInfo envInfo = new EnvInfo();

    private TaskManager() {
    }

    public static TaskManager getInstance() {
        return instance;
    }

    public UpTask getUpTaskByTaskId(String taskId) {
        return Util.isBlank(taskId) ? null : tasks.get(taskId);
    }

    public Collection<UpTask> getUpTasks() {
        return tasks.values();
    }

    /**
     * A new task; its messages are written to its log file (upgradeFilePath/log/upgrade_<taskId>.log).
     */
    public synchronized UpTask createUpTask() {
        String taskId = Util.getUUID();
        UpTask upTask = new UpTask(taskId, Util.getCurrentTimeString());
        File log = new File(UpgradeLogger.logDir(), "upgrade_" + taskId + ".log");
        upTask.setLogPath(log.getAbsolutePath());
        upTask.webSocket.setListener(msg -> UpgradeLogger.append(log, msg.getString("time") + " [" + msg.getString("title") + "] "
                + msg.getString("message") + (msg.get("percent") != null ? " (" + msg.get("percent") + "%)" : "")));
        tasks.put(taskId, upTask);
        logger.info("创建升级任务: " + taskId);
        return upTask;
    }

    /**
     * Drops the request's task (attribute taskId).
     */
    public UpTask removeUpTask(HttpServletRequest request) {
        return removeUpTask((String) request.getAttribute("taskId"));
    }

    public UpTask removeUpTask(String taskId) {
        UpTask upTask = Util.isBlank(taskId) ? null : tasks.remove(taskId);
        if (upTask != null) {
            logger.info("清理升级任务: " + taskId);
        }
        return upTask;
    }

    /**
     * The checks before every upgrade operation: a task is created only when no other is
     * unfinished (a finished one is dropped), and an operation naming another task than the
     * unfinished one is refused.
     */
    public synchronized JSONObject beforeCheck(HttpServletRequest request, String type) {
        String taskId = Util.null2String(request.getAttribute("taskId"));
        UpTask active = null;
        for (UpTask t : tasks.values()) {
            if (isFinished(t)) {
                if (type.contains("_createTask")) {
                    tasks.remove(t.getTaskId());
                }
            } else {
                active = t;
            }
        }
        if (active != null && type.contains("_createTask")) {
            return UpHelper.failed("当前已有升级任务（任务ID：" + active.getTaskId() + "）正在进行，请等待其结束或清理后再创建新任务。");
        }
        if (active != null && !Util.isBlank(taskId) && !taskId.equals(active.getTaskId())
                && !type.contains("_forceClearUpTask")) {
            return UpHelper.failed("当前有其他升级任务（任务ID：" + active.getTaskId() + "）正在进行，本任务不能操作。");
        }
        return UpHelper.successed("校验通过");
    }

    static boolean isFinished(UpTask t) {
        return t.getStatus() == UpStatusEnum.SUCCESS || t.getStatus() == UpStatusEnum.STOPPED;
    }

    /**
     * Reads the environment again: its version is the one of the newest package upgraded with.
     */
    public void reloadEnvInfo() {
        EnvInfo info = new EnvInfo();
        try {
            for (UpPackageFile p : new UpPackageFileRepositoryImpl().getAllPackages(UpPackageFile.PackageStatusEnum.UPGRADED)) {
                if (!Util.isBlank(p.getSysVersion())) {
                    info.sysVersion = p.getSysVersion();
                    break;
                }
            }
        } catch (Exception e) {
            logger.warn("读取环境版本失败: " + e.getMessage());
        }
        envInfo = info;
    }

    /**
     * The environment being upgraded.
     */
    public static class EnvInfo {
        private String sysVersion = "";

        public String getSysVersion() {
            return sysVersion;
        }
    }
}
