/*
 * Runs the closing stage of a Docker-based upgrade as one state in a state-style handler: lastWork
 * does the post-upgrade work and stopUpgrade removes the task, while the other request steps are
 * refused with a state-mismatch failure or answer null. lastWork reads the task id and an optional
 * operationType from request attributes and looks the task up in the task manager. On the first
 * server of the first batch it updates the IM configuration and then runs the package's upgrade
 * hooks. It then writes cluster info, and on the last batch deletes packages and starts background
 * threads for cleanup, version export and the Ebuilder push, before reporting 100% over the task's
 * websocket.
 */
package weaver.monitor.upgrade.dockerup.impl;

import com.alibaba.fastjson.JSONObject;

import hotswap.HookExecutionException;
import hotswap.HookUtil;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.CollectionUtils;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.rule.api.service.OutputMessageService;
import weaver.monitor.rule.common.bus.complexOpe.ImServerAction;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.entity.PackageTypeEnum;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.HookExecuteSupport;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpE10ServerInfosCheck;
import weaver.monitor.upgrade.microup.UpPackageFileUtil;
import weaver.monitor.upgrade.microup.VersionExprotUtil;
import weaver.monitor.util.Util;

/**
 * State object for the last stage; taskManager, uplogger, fileUtils, action and percent are
 * inherited from DockerState and used here as they stand.
 */
public class DockerLastWorkState extends DockerState {

    private static Logger logger = LogManager.getLogger(DockerLastWorkState.class);

    /**
     * Refused in this state. Stack-trace element 0 is the getStackTrace call itself, so element 1
     * names the running method, giving e.g.
     * weaver.monitor.upgrade.dockerup.impl.DockerLastWorkState执行createTask方法失败，状态不匹配！; every
     * refused step below builds its message the same way.
     */
    @Override
    public JSONObject createTask(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject startUpgrade(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    /**
     * Allowed here: drops the task from the TaskManager singleton by request and replies with
     * success without checking what the removal did.
     */
    @Override
    public JSONObject stopUpgrade(HttpServletRequest request) {
        TaskManager.getInstance().removeUpTask(request);
        return successed("升级完成!");
    }

    @Override
    public JSONObject uploadPackage(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject verifyCheckCode(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject getAllServers(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject selectServers(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject transferPackage(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }


    /**
     * Unlike the refused steps, answers null rather than a failure object, so callers must cope
     * with a null reply.
     */
    @Override
    public JSONObject productImage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject checkDB(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject unzipPackage(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject bakFiles(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject bakDB(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject overwriteFile(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject executeSql(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }


    /**
     * Order matters: the cache-time flag and IM update come before the hooks, cluster info is
     * written after them, and cleanup is reached only if neither the IM update nor the hooks
     * returned early. No early return removes the task from the task manager.
     */
    @Override
    public JSONObject lastWork(HttpServletRequest request) {
        // taskId is read from a request attribute, not a parameter, so whatever dispatches here
        // must have set it; a blank or unknown id ends the call before anything is changed.
        String taskId = (String) request.getAttribute("taskId");
        if (Util.isBlank(taskId)) {
            return failed("未找到要升级的任务!");
        }
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if (upTask == null) {
            return failed("后台未找到本次升级的进程,请重新升级!");
        }
        try {
            // Setting lastUpdateCacheTime to 1 is best-effort: a failure is only printed and
            // logged, and lastWork carries on.
            uplogger.info("修改lastUpdateCacheTime为1");
            SystemSetting.setProperty("lastUpdateCacheTime", "1");
        } catch (Exception e) {
            e.printStackTrace();
            uplogger.info("修改lastUpdateCacheTime为1失败：" + e.getMessage(), true);
        }
        UpSettingEnum.clearUnknowProp();

        String operationType = Util.null2String(request.getAttribute("operationType")); //二次执行升级流程的操作标识
        WebSocketUtil webSocket = upTask.webSocket;
        // Copy of the running selection; only its size is used, as the total passed to hook
        // progress messages.
        LinkedList<String> selectedServerIds = new LinkedList<>(upTask.getRunningSelectServerIds());
        int total = selectedServerIds.size();

        int index = Util.isBlank(operationType) ? 1 : upTask.getCurrentIndex(); //非二次执行升级流会从1开始,否则延用中断时记录的值
        // On a rerun with operationType set and a stored index of 3, index stays 3, so neither the
        // IM update nor the hooks below run; a call with blank operationType resets it to 1.
        upTask.setCurrentIndex(index);
        // True when this call resumes a failed hook; it suppresses only the IM update, while the
        // hooks still run again on batch 1, index 1.
        boolean resumeHookPhase = weaver.monitor.upgrade.microup.HookExecuteSupport.isResumingFailedHook(upTask, operationType);
        // 更新im配置
        try {
            // IM config is rewritten on the first server of the first batch only, and not when
            // retrying a failed hook, so a hook retry does not redo it.
            if (upTask.getCurrentBatch() == 1 && index == 1 && !resumeHookPhase) {
                try {
                    if (!UpSettingEnum.DONT_UPDATE_IMPROP_AFTER_UPGRADE.encryptEquals("1")) {
                        ImServerAction.getInstance();
                        // Only the first upgrade package is consulted; get(0) on an empty list
                        // throws, which the catch below turns into a failed reply.
                        UpPackageFile upg = upTask.getUpgradePackages().get(0);
                        String sysVersion = upg.getSysVersion();
                        // A blank package version falls back to the reloaded environment's version
                        // only for non-baseline packages; a baseline package with a blank version
                        // is passed on blank.
                        if (Util.isBlank(sysVersion) && !PackageTypeEnum.BASE_LINE.equals(upg.getPgType())) {
                            taskManager.reloadEnvInfo();
                            sysVersion = taskManager.envInfo.getSysVersion();
                            uplogger.info("未获取到升级包：" + upg.getPgFileName() + "中的系统版本号，该升级包为非基线升级，使用当前环境中的系统版本号：" + sysVersion);
                        } else {
                            uplogger.info("获取到升级包：" + upg.getPgFileName() + "中的系统版本号：" + sysVersion);
                        }

                        ImServerAction.UpdateImPropResult result = ImServerAction.updateImPropAfterUpgrade(sysVersion);
                        // A failed IM update stops lastWork before the hooks and cleanup,
                        // returning the result's message.
                        if (!result.isSuccess()) {
                            return failed("重启前更新IM配置失败：" + result.getMsg());
                        }
                        uplogger.info("重启前更新IM配置成功：" + result.getMsg());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return failed("重启前更新IM配置出现异常：" + e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("配置文件处理失败", e);
            return failed("配置文件处理失败" + e);
        }

        // Hooks use the same first-server, first-batch gate but ignore resumeHookPhase, so a retry
        // of a failed hook re-enters here; a null result means continue, anything else is returned
        // as is.
        if (upTask.getCurrentBatch() == 1 && index == 1) {
            JSONObject hookRes = executeUpgradeHooks(upTask, webSocket, new WSMsgBody(), index, total, operationType);
            if (hookRes != null) {
                return hookRes;
            }
        }

        try {
            new UpE10ServerInfosCheck();
            // Cluster info is regenerated and written for this task on every call; a failure is
            // only logged and does not stop completion.
            Map<String, List<UpServerInfo>> upClusterInfo = UpE10ServerInfosCheck.generateAllE10ServerInfo(taskId);
            UpE10ServerInfosCheck.writeUpCluster2Json(upClusterInfo, taskId);
        } catch (Exception e) {
            e.printStackTrace();
            uplogger.info("生成集群信息失败：" + e.getMessage(), true);
        }

        try {
            // The block below runs only when the current batch number equals the count of batch
            // selections, e.g. batch 2 of 2; earlier batches go straight to temp-directory removal
            // and the progress message.
            WSMsgBody wsMsgBody = new WSMsgBody();

            // 升级完成后处理
            if (upTask.getCurrentBatch() == upTask.getSelectedServerIdsList().size()) {
                String uploadPackage_master = GCONSTUClient.uploadPackage_master;
                // 删除升级包
                if (new File(uploadPackage_master).exists()) {
                    // The master upload package is deleted on this thread, before the background
                    // cleanups are started.
                    UpFileUtil.deleteFileWithForce(uploadPackage_master, true);
                }

                // 自动清理发生变化的历史升级包文件夹
                getAllRefreshedNormalHistoryPackage();

                // 自动清理emonitorPackage升级包
                autoClearEmonitorPacakge();

                // 自动清理allinoneTools升级包
                autoClearEmonitorAllinoneToolsPacakge();

                // 升级后自动导出 系统版本快照
                if ("1".equals(UpSettingEnum.AUTO_EXPROT_VERSIONINFO_UPGRADED.getPropVal("0"))) {
                    exprotSysVersionSnapAfterUpgradeFinish();
                }

                // 升级后推送数据给Ebuilder
                endUpgradePushForEbuilder();
            }

            // 删除版本解压临时目录
            File unzipVersionTemp = new File(GCONSTUClient.unzipVersionTempPath);
            // The unzip temp directory, which also holds the hook files, is removed on every
            // batch, after the hooks have run.
            if (unzipVersionTemp.exists()) {
                fileUtils.deleteDirectory(unzipVersionTemp);
            }

            // Progress is forced to 100 and the batch number reported; an exception from the send
            // lands in the catch and turns the reply into a failure.
            upTask.setPercent(100.0f);
            webSocket.send(wsMsgBody.change("升级后处理", "#########升级第" + upTask.getCurrentBatch() + "批次成功！#########", 100.0f, null, null), UpTask.targetPage, 20);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
            return failed("升级完成后处理异常" + e);
        }
        // Success is returned while the background threads started above may still be running.
        return successed("升级成功!");
    }

    /**
     * 升级后自动导出版本文件
     */
    public static void exprotSysVersionSnapAfterUpgradeFinish() {
        // Starts a thread that is never joined and returns at once; the export result's message is
        // logged, and any exception, including one from a null result, is only logged.
        Thread thread = new Thread(() -> {
            try {
                VersionExprotUtil versionExprotUtil = new VersionExprotUtil();
                JSONObject exprotJsonRes = versionExprotUtil.exprotSysVersionSnapAfterUpgradeFinish();
                new UpgradeLogger().info("升级后自动导出版本文件：" + exprotJsonRes.getString("message"));

            } catch (Exception e) {
                e.printStackTrace();
                logger.error("", e);
            }
        });
        thread.start();
    }

    /**
     * Runs UpPackageFileUtil's history-package refresh on its own thread; the cleanup message is
     * logged only after that call returns without error.
     */
    public static void getAllRefreshedNormalHistoryPackage() {
        Thread thread = new Thread(() -> {
            try {
                UpPackageFileUtil upPackageFileUtil = new UpPackageFileUtil();
                upPackageFileUtil.getAllRefreshedNormalHistoryPackage();
                new UpgradeLogger().info("升级完成自动清理升级包");
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("", e);
            }
        });
        thread.start();
    }

    /**
     * Logs first, then pushes completion data through OutputMessageService on a separate thread,
     * so a failed push cannot change lastWork's reply.
     */
    public static void endUpgradePushForEbuilder() {
        Thread thread = new Thread(() -> {
            try {
                new UpgradeLogger().info("升级完成推送升级完成数据...");
                OutputMessageService outputMessageService = new OutputMessageService();
                outputMessageService.endUpgradePushForEbuilder();
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("", e);
            }
        });
        thread.start();
    }

    /**
     * 自动清理emonitorPackage升级包
     */
    public static void autoClearEmonitorPacakge() {
        // Non-forced delete of the emonitorPackage path, skipped if it is absent; the completion
        // message is logged whether or not the path existed.
        Thread thread = new Thread(() -> {
            try {
                File f = new File(GCONSTUClient.emonitorPackagePath);
                if (f.exists()) {
                    UpFileUtil.deleteFileWithForce(f.getAbsolutePath(), false);
                }
                new UpgradeLogger().info("升级完成自动清理emonitorPackage升级包");
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("", e);
            }
        });
        thread.start();
    }

    /**
     * 自动清理allinoneTools升级包
     */
    public static void autoClearEmonitorAllinoneToolsPacakge() {
        // Same pattern as the emonitorPackage cleanup, applied to the allinoneTools path.
        Thread thread = new Thread(() -> {
            try {
                File f = new File(GCONSTUClient.allinoneToolsPath);
                if (f.exists()) {
                    UpFileUtil.deleteFileWithForce(f.getAbsolutePath(), false);
                }
                new UpgradeLogger().info("升级完成自动清理allinoneTools升级包");
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("", e);
            }
        });
        thread.start();
    }

    /**
     * Stops then starts the server through the inherited action on a background thread;
     * startServer runs only when stopServer returns true, and the caller receives neither result
     * nor error.
     */
    public void restart(Map<String, Object> requestMap) {
        Thread thread = new Thread(() -> {
            try {
                boolean restartRes = action.stopServer(requestMap);
                if (restartRes) {
                    action.startServer(requestMap);
                }
            } catch (Exception e) {
                logger.error("", e);
            }
        });
        thread.start();
    }

    /**
     * Returns null to let lastWork continue, or a JSON reply that ends it. The task's hook failure
     * context is cleared on every outcome except a HookExecutionException, which stores a new one
     * built from the exception.
     */
    private JSONObject executeUpgradeHooks(UpTask upTask, WebSocketUtil webSocket, WSMsgBody wsMsgBody, int index, int total, String operationType) {
        CopyOnWriteArrayList<UpPackageFile> upgradePackages = upTask.getUpgradePackages();
        // With no packages there is no hook directory to run, so any stored failure context is
        // cleared and the step passes.
        if (CollectionUtils.isEmpty(upgradePackages)) {
            upTask.clearHookFailureContext();
            return null;
        }
        Set<String> runtimeSkipHookClasses = weaver.monitor.upgrade.microup.HookExecuteSupport.resolveRuntimeSkipHookClasses(upTask, operationType);
        // A null skip set stops the call with the missing-context result; an empty set skips the
        // manual-skip log and message below.
        if (runtimeSkipHookClasses == null) {
            return weaver.monitor.upgrade.microup.HookExecuteSupport.buildHookContextMissingResult();
        }
        if (!runtimeSkipHookClasses.isEmpty()) {
            String skipLogMessage = weaver.monitor.upgrade.microup.HookExecuteSupport.buildManualSkipLogMessage(upTask);
            uplogger.info(skipLogMessage, true);
            // percent is the inherited field, so the message carries the stored progress together
            // with this call's index and total.
            webSocket.send(wsMsgBody.change("升级钩子处理", skipLogMessage, percent, index, total), UpTask.targetPage, 20);
        }
        UpPackageFile upPackageFile = upgradePackages.get(0);
        // Hook files come from the first package's unzipped tree; e.g. pgCode 1001 on Linux gives
        // unzipVersionTempPath + ecology_1001/public/other/upgradeHook, with no separator added
        // between the temp path and ecology_.
        String hookPath = GCONSTUClient.unzipVersionTempPath + "ecology_" + upPackageFile.getPgCode()
                + File.separator + "public"
                + File.separator + "other"
                + File.separator + "upgradeHook";
        try {
            HookUtil.execute(operationType, hookPath, runtimeSkipHookClasses);
            upTask.clearHookFailureContext();
            return null;
        } catch (HookExecutionException e) {
            // Only a HookExecutionException leaves failure details on the task, the same task
            // later passed to the resume checks in lastWork.
            upTask.setHookFailureContext(weaver.monitor.upgrade.microup.HookExecuteSupport.buildHookFailureContext(e));
            return weaver.monitor.upgrade.microup.HookExecuteSupport.buildHookFailureResult(e);
        } catch (Exception e) {
            // Any other exception clears the context and returns a retry-only reply carrying the
            // formatted message.
            upTask.clearHookFailureContext();
            return weaver.monitor.upgrade.microup.HookExecuteSupport.buildRetryOnlyResult("执行升级钩子时发生异常，请联系总部技术处理"
                    + weaver.monitor.upgrade.microup.HookExecuteSupport.formatHookErrorMessage(e.getMessage()));
        }
    }

    /**
     * Answers null in this state, like productImage.
     */
    @Override
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        return null;
    }
}
