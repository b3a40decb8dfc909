package weaver.monitor.rule.api.service;

import cn.hutool.http.HttpRequest;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.util.Util;

/**
 * Messages the monitor sends out to other systems.
 */
public class OutputMessageService {

    /**
     * Tells Ebuilder (system setting ebuilderPushUrl) that an upgrade ended; not set: nothing sent.
     */
    public void endUpgradePushForEbuilder() {
        String url = SystemSetting.getProperty("ebuilderPushUrl", "");
        if (Util.isBlank(url)) {
            new UpgradeLogger().info("未配置ebuilderPushUrl，不推送升级完成数据");
            return;
        }
        JSONObject body = new JSONObject();
        body.put("event", "upgradeFinished");
        body.put("time", Util.getCurrentTimeString());
        int code = HttpRequest.post(url).body(body.toJSONString()).timeout(10000).execute().getStatus();
        new UpgradeLogger().info("推送升级完成数据到" + url + "：HTTP " + code);
    }
}
