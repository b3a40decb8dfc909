/*
 * Routes an upgrade-tools request to one `UpToolsHandler` operation, chosen by a substring match
 * on the request's "type" value, and returns that handler's JSON. It then applies one shared rule:
 * a result whose "status" reads as 0 gets a tip appended to its "message" once. The license branch
 * can replace that tip with its own text. The handler is a single instance held by the controller
 * and reused for every call.
 */
package weaver.monitor.rule;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpToolsHandler;
import weaver.monitor.util.Util;

public class UpToolsController {
    protected Logger logger = LogManager.getLogger("weaver.monitor.upgrade");

    private final UpToolsHandler upToolsHandler = new UpToolsHandler();

    /**
     * The "type" entry must be present, because it is trimmed before any check. The branches test
     * with `contains`/`indexOf` in order, so the first key found in the string wins and any prefix
     * or suffix around it is ignored.
     */
    public JSONObject doMethod(HashMap<String, String> map, HttpServletRequest request) {
        String type = map.get("type").trim();
        JSONObject resJson = null;
        if (type.contains("_uptools_getDBTestToolsAvailable")) {
            resJson = upToolsHandler.getDBTestToolsAvailable(request);
        } else if (type.contains("_uptools_getDBTestResult")) {
            resJson = upToolsHandler.getDBTestResult(request);
        } else if (type.contains("_uptools_closeDBTestTools")) {
            resJson = upToolsHandler.closeDBTestTools(request);
        } else if (type.contains("_uptools_getDBTestWithParams")) {
            resJson = upToolsHandler.getDBTestWithParams(request);
        }else if(type.indexOf("_uptools_getOnlineUpgDownloadStatus")>-1){
            resJson = upToolsHandler.getOnlineUpgDownloadStatus(request);
        }else if(type.indexOf("_uptools_pullOnlineUpgInfo")>-1){
            resJson = upToolsHandler.pullOnlineUpgInfo(request);
        }else if(type.indexOf("_uptools_startDownloadOnlineUpg")>-1){
            resJson = upToolsHandler.startDownloadOnlineUpg(request);
        }else if(type.indexOf("_uptools_cancelDownloadOnlineUpg")>-1){
            resJson = upToolsHandler.cancelDownloadOnlineUpg(request);
        }else if (type.contains("_uptools_getLicenseInfo4AI")) {
            resJson = upToolsHandler.getLicenseInfo4AI(request);
            // Only the license lookup sets a branch-specific tip, and only when its status is not
            // 1. The tip shows up in the message only if the status is exactly 0, because the
            // later block checks for 0.
            if (resJson.getIntValue("status") != 1) {
                resJson.put("specialCommonTip", "【如有疑问，请联系李明处理】");
            }
        }
        else if(type.contains("_uptools_getShardingManagerAvailable")) {
            resJson = upToolsHandler.getShardingManagerAvailable(request);
        } else if(type.contains("_uptools_getShardingInfoList")){
            resJson = upToolsHandler.getShardingInfoList(request);
        } else if(type.contains("_uptools_deleteShardingInfo")){
            resJson = upToolsHandler.deleteShardingInfo(request);
        } else if(type.contains("_uptools_saveShardingInfo")){
            resJson = upToolsHandler.saveShardingInfo(request);
        } else if (type.contains("_uptools_updateShardingInfo")) {
            resJson = upToolsHandler.updateShardingInfo(request);
        } else if (type.contains("_uptools_closeUpShardingManagerTools")) {
            resJson = upToolsHandler.closeUpShardingManagerTools(request);
        } else if (type.contains("_uptools_getUpMaintenanceInfo")) {
            resJson = upToolsHandler.getUpMaintenanceInfo(request);
        } else if (type.contains("_uptools_showUpMaintenancePage")) {
            resJson = upToolsHandler.showUpMaintenancePage(request);
        } else if (type.contains("_uptools_saveUpMaintenanceInfo")) {
            resJson = upToolsHandler.saveUpMaintenanceInfo(request);
        } else if (type.contains("_uptools_changeUpMaintenanceMode")) {
            resJson = upToolsHandler.changeUpMaintenanceMode(request);
        }
        // A type that matches no branch, or a handler that returns null, yields an empty object.
        // `getIntValue` on that object reads a missing "status" as 0, so the reply becomes
        // `{"message": commonTip}`.
        if (resJson == null) {
            resJson = new JSONObject();
        }

        if (resJson.getIntValue("status") == 0) {
            String message = Util.null2String(resJson.getString("message"));
            // The `contains` test stops the tip being appended twice when the handler's message
            // already ends with it. For example, "failed" + tip stays unchanged on a second pass.
            if (!resJson.containsKey("specialCommonTip")) {
                resJson.put("message", message.contains(TaskManager.commonTip)
                        ? message : (message + TaskManager.commonTip));
            } else {
                resJson.put("message", message.contains(resJson.getString("specialCommonTip"))
                        ? message : (message + resJson.getString("specialCommonTip")));
            }
        }
        return resJson;
    }
}
