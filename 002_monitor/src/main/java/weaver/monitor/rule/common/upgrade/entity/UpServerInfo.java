package weaver.monitor.rule.common.upgrade.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * A server (service instance) as the upgrade sees it.
 */
@Data
public class UpServerInfo {
    private String serverId;
    private String serverName;
    private String projectName;
    private String installPath;
    private String mainDb;
    private UpMachineInfo machineInfo;

    /**
     * One line naming the server for the upgrade's messages.
     */
    public String getMainInfoMsg() {
        return serverName + "(" + (machineInfo == null ? "" : machineInfo.getIp()) + ":" + installPath + ")";
    }

    public JSONObject toJSONObject() {
        return (JSONObject) JSON.toJSON(this);
    }
}
