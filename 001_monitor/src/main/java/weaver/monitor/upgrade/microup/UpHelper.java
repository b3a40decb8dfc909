package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSONObject;

/**
 * The answers of the upgrade's steps: status 1 success, 0 failure, with a message.
 */
public class UpHelper {

    public static JSONObject failed(String message) {
        JSONObject res = new JSONObject();
        res.put("status", 0);
        res.put("message", message);
        return res;
    }

    public static JSONObject successed(String message) {
        JSONObject res = new JSONObject();
        res.put("status", 1);
        res.put("message", message);
        return res;
    }
}
