package weaver.monitor.rule.common.util;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IORuntimeException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;

/**
 * Reads a text file on a machine: the monitor's own machine reads it here, any other machine
 * through its agent (module e-monitor-robot, method readFile).
 */
public class RemoteFileUtil {

    /**
     * @return the file's content (UTF-8)
     * @throws IORuntimeException when the file can't be read or the agent can't be reached
     */
    public static String read(String path, String machineId) {
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            return FileUtil.readUtf8String(path);
        }
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (machineInfo == null) {
            throw new IORuntimeException("no machine " + machineId);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("path", path);
        String answer = HttpClient.doPostSecurity("readFile", "e-monitor-robot", machineInfo.getIp(), params, 60000, 15000);
        if (answer == null) {
            throw new IORuntimeException("the agent of " + machineInfo.getIp() + " did not answer");
        }
        JSONObject result = JSON.parseObject(answer);
        if (!"1".equals(result.getString("status"))) {
            throw new IORuntimeException(result.getString("msg"));
        }
        return result.getString("result");
    }
}
