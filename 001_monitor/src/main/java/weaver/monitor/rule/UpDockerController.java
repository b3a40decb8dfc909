/*
 * Routes a container-upgrade page action, chosen by a substring of "type", to the matching method
 * of UpDockerStateHandler. The flow is the same as for non-container batches: a pre-check, then
 * dispatch, then enrichment from the in-memory UpTask, then tagging and a failure tip. This
 * controller adds actions for image repositories, upgrade settings and automatic image updates. It
 * tags every response that passes the pre-check with the K8S container type.
 */
package weaver.monitor.rule;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.rule.common.service.MonitorCheckService;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.upgrade.dockerup.UpDockerStateHandler;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.ContainerTypeEnum;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.util.Util;

public class UpDockerController {

    protected Logger logger = LogManager.getLogger("weaver.monitor.upgrade");

	/**
	 * The handler is final and is fetched from its singleton once per controller instance.
	 * taskManager is the shared TaskManager used for the pre-check and the task lookup.
	 */
	private final UpDockerStateHandler handler = UpDockerStateHandler.getInstance();
	public TaskManager taskManager = TaskManager.getInstance();

    /**
     * 分发处理请求
     */
    public JSONObject doMethod(HashMap<String, String> dataMap, HttpServletRequest request) {
        JSONObject resJson = null; // 返回页面结果
        String type = dataMap.get("type").trim(); // 操作类型
        // Unlike the batch controller, every action is logged, upgrade-message requests included,
        // and only the type is written.
        logger.info("## UpDockerController===Action: " + type);
        
        // 前置校验
        JSONObject checkRes = taskManager.beforeCheck(request, type);
        // A status of 0 from the pre-check stops the request before any handler runs, and the
        // check result is returned untouched.
        if (checkRes.getIntValue("status") == 0) {
            return checkRes;
        }
        
        // The first substring match wins. The tests are case-sensitive and the names here do not
        // contain one another (for example "_autoUpdateImage" and "_autoUpgrade"), so reordering
        // the branches currently changes nothing. A new action name that contains an existing one
        // would need to go above it.
        if (type.contains("_createTask")) { // 创建任务
            resJson = handler.createTask(request);
        } else if (type.contains("_verifyReconnectUpgradeCode")) { // 校验断点继续升级口令
            resJson = handler.verifyReconnectUpgradeCode(request);
        } else if (type.indexOf("_getImageRepositories") > -1) { // 获取镜像仓库
            resJson = handler.getImageRepositories(request);
        } else if (type.indexOf("_setMainRepository") > -1) { // 更改主仓库
            resJson = handler.setMainRepository(request);
        } else if (type.indexOf("_addImageRepository") > -1) { // 添加镜像仓库
            resJson = handler.addImageRepository(request);
        } else if(type.indexOf("_startUpgrade") > -1){ // 开始升级
            resJson = handler.startUpgrade(request);
        } else if(type.indexOf("_stopUpgrade") > -1){ // 停止升级
            resJson = handler.stopUpgrade(request);
        } else if(type.indexOf("_uploadpackage") > -1){ // 获取上传包
            resJson = handler.getUploadPackage(request);
        }else if(type.indexOf("_historypackage") > -1){ // 获取历史包
            resJson = handler.getHistoryPackage(request);
        }else if(type.indexOf("_localpackage") > -1){ // 获取本地升级包
            resJson = handler.getLocalPackage(request);
        }else if(type.indexOf("_weaverPackageUp") > -1){ // 上传升级包
            resJson = handler.uploadPackage(request);
        }else if(type.indexOf("_packageUpNext")>-1){ // 上传升级包后的下一步
            resJson = handler.weaverPackageUpNext(request);
        }else if(type.indexOf("_verifyCheckCode") > -1){ // 校验升级口令
            resJson = handler.verifyCheckCode(request);
        }else if(type.indexOf("_reChoosePackage") > -1){ // 重新选择升级包
            resJson = handler.reChoosePackage(request);
        }else if (type.indexOf("_getAllServerByTaskId") > -1) { // 获取所有服务器信息
            // Listing servers opens the mutual event for this JSON file, and the two clear
            // branches below close it again.
            MonitorCheckService.openMutEvent("emonitorUp_getAllServerByTaskId.json");
            resJson = handler.getAllServerByTaskId(request);
        }else if(type.indexOf("_selectServers") > -1){ // 选择服务器
            resJson = handler.selectServers(request);
        } else if(type.indexOf("_downloadFileChangeLog") > -1) { // 下载升级变更明细
            resJson = handler.downloadFileChangeLog(request);
        } else if (type.indexOf("_transferPackage") > -1) { // 文件分发
            resJson = handler.transferPackage(request);
        } else if(type.indexOf("_checkdb") > -1) { // 检测数据库
            resJson = handler.checkdb(request);
        } else if(type.indexOf("_dbBakVerify") > -1) { // 备份检测
            resJson = handler.customerVerifyDbBak(request);
        } else if (type.indexOf("_getUpgradeMessage") > -1) { // 获取升级消息
            resJson = handler.getUpgradeMessage(request);
        } else if(type.indexOf("_autoUpgrade") > -1) { // 自动化升级
            resJson = handler.autoUpgrade(request);
        } else if(type.indexOf("_continueExecute") > -1) { // 继续执行
            resJson = handler.continueExecute(request);
        } else if (type.indexOf("_getUpgradeSettings") > -1) { // 获取升级设置
            resJson = handler.getUpgradeSettings(request);
        } else if (type.indexOf("_saveUpgradeSettings") > -1) { // 保存升级设置
            resJson = handler.saveUpgradeSettings(request);
        } else if (type.indexOf("_autoUpdateImage") > -1) { // 自动更新镜像
            resJson = handler.autoUpdateImage(request);
        } else if(type.indexOf("_showSuccessInfo") > -1) { // 显示成功信息
            resJson = handler.showSuccessInfo(request);
        } else if(type.indexOf("_reconnectUpgrade") > -1) { // 断点继续升级
            resJson = handler.reconnectUpgrade(request);
        } else if (type.indexOf("_clearUpTask") > -1) { // 清理升级任务
            // Here the task is stopped first and the event closed afterwards. If stopUpgrade
            // throws, the event stays open.
            resJson = handler.stopUpgrade(request);
            MonitorCheckService.closeMutEvent("emonitorUp_getAllServerByTaskId.json");
        } else if (type.indexOf("_forceClearUpTask") > -1) { // 强制清理升级任务
            MonitorCheckService.closeMutEvent("emonitorUp_getAllServerByTaskId.json");
            resJson = handler.forceStopUpgrade(request);
        } else if (type.indexOf("_getDownloadVersionFileName") > -1) {
            resJson = handler.exportVersion(request);
        } else if (type.indexOf("_fastDealInfo") > -1) {
            resJson = handler.fastDealInfo(request);
        } else if (type.indexOf("_fastDealConfig") > -1) {
            // A type that matches no branch leaves resJson null. It ends up as an empty object
            // with only toolVersion, containerType and a failure message.
            resJson = handler.fastDealConfig(request);
        }

        String taskId = ((String) request.getAttribute("taskId"));
        // step 为空时，补充升级任务信息
        if (resJson != null && Util.isBlank(resJson.getString("step")) && !Util.isBlank(taskId)) {
            // The task is looked up by the taskId request attribute. A null result just skips the
            // task-derived fields and the websocket push.
            UpTask upTask = taskManager.getUpTaskByTaskId(taskId);

            if (Util.isBlank(Util.null2String(resJson.getString("taskId")))) {
                resJson.put("taskId", taskId);
            }

            if(upTask != null){
                resJson.put("step",upTask.getStatus().getKey());
                // Because the static UpTask.targetPage is written whenever the task exists, the
                // request-attribute fallback only applies when the task is missing or that static
                // value is blank.
                resJson.put("targetPage", UpTask.targetPage);
                resJson.put("upgradeMonitorRestart", upTask.getUpgradeMonitorRestart());
            }
            if(Util.isBlank(resJson.getString("targetPage"))){
                resJson.put("targetPage", Util.null2String(request.getAttribute("targetPage")));            	
            }

            // 若status=0，并且任务存在于内存中，需要向页面推送错误信息
            if(upTask != null && resJson.getIntValue("status") == 0) {
            	// This push uses the message as it stands before the common tip is appended
            	// further down, so the page and the returned JSON can show different text.
            	upTask.webSocket.send(new WSMsgBody().change("升级错误信息", "message:" + resJson.getString("message")), resJson.getString("targetPage"), 10, true);
            }
        }

        if (resJson == null) {
            resJson = new JSONObject();
        }

        // 在resJson中，添加工具的版本号
        resJson.put("toolVersion", TaskManager.toolVersion);
        // K8S is the only difference from the batch controller in the tagging step. The page reads
        // containerType to tell the two flows apart.
        resJson.put("containerType", ContainerTypeEnum.K8S.getKey());

        // 若操作失败,添加通用的错误信息
        if (resJson.getIntValue("status") == 0) {
            String message = Util.null2String(resJson.getString("message"));

            if (!resJson.containsKey("specialCommonTip")) { // 若已存在特殊的错误提示，则拼接此提示，否则拼接通用的错误提示
                if (!message.contains("【如有疑问") && !message.contains(TaskManager.commonTip)) {
                    message += TaskManager.commonTip;
                }
                resJson.put("message", message);
            } else {
                // The special tip is appended once, and skipped if the message already contains
                // it.
                resJson.put("message", message.contains(resJson.getString("specialCommonTip")) ? message : (message + resJson.getString("specialCommonTip") ));
            }
        }

        return resJson;
    }
}
