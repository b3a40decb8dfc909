package weaver.monitor.http;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import cn.hutool.core.util.ZipUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.RuleClusterInfo;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.exception.MonitorException;
import weaver.monitor.log.Logger;
import weaver.monitor.util.JsonUtil;

/**
 * Talks to the update server of the rule packages (core.updateRule.serverUrl).
 */
@Component
public class UpgradeHttpClient {
    private static final Logger log = Logger.getLogger(UpgradeHttpClient.class);

    private static final int TIMEOUT = 60 * 1000;

    /**
     * Posts the stored public key (form field publicKey) to url. The server answers with its
     * current key when the stored one is outdated, or with an empty body when it is current.
     */
    public String getPublicKey(String url, String publicKey) {
        HttpResponse response = HttpRequest.post(url).form("publicKey", publicKey).timeout(TIMEOUT).execute();
        if (!response.isOk()) {
            throw new MonitorException("get public key failed, status: " + response.getStatus());
        }
        return response.body().trim();
    }

    /**
     * Posts the loaded rule packages as JSON ([{"clusterId":..,"version":..}]) to url. The server
     * answers with a zip of newer rule directories (rule-xxx/rule.properties + jars), or with an
     * empty body when nothing is newer. The answer is saved as rule-update.zip in the upgrade
     * directory and a non-empty one is unpacked into scanPath, where ScannerRule finds it.
     *
     * @return the saved answer
     */
    public File upgradePost(String url, String scanPath) {
        List<Map<String, String>> clusters = new ArrayList<>();
        for (RuleClusterInfo info : RuleRecorder.getInstance().getAllRuleClusterInfo()) {
            Map<String, String> cluster = new HashMap<>();
            cluster.put("clusterId", info.getRuleCluster().getClusterId());
            cluster.put("version", info.getRuleCluster().getVersion());
            clusters.add(cluster);
        }
        HttpResponse response = HttpRequest.post(url).body(JsonUtil.toJson(clusters), "application/json")
                .timeout(TIMEOUT).execute();
        if (!response.isOk()) {
            throw new MonitorException("upgrade request failed, status: " + response.getStatus());
        }
        File zipFile = new File(RuntimeUtil.getUpgradeFilePath(), "rule-update.zip");
        response.writeBody(zipFile);
        if (zipFile.length() > 0) {
            ZipUtil.unzip(zipFile, new File(scanPath));
            log.info("rule update unpacked into {}", scanPath);
        }
        return zipFile;
    }
}
