/*
 * Groups the servers that UpServerInfoManager reports by project name and writes such a grouping
 * as UTF-8 JSON into the upgrade manifest directory, one file per task id; a caller builds the map
 * first and passes it to the writer.
 */
package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.util.Util;

/**
 * The cluster after an upgrade: the services by project, written to the task's manifest
 * (upManifestPath/upCluster_<taskId>.json).
 */
public class UpE10ServerInfosCheck {

    public static Map<String, List<UpServerInfo>> generateAllE10ServerInfo(String taskId) {
        Map<String, List<UpServerInfo>> cluster = new LinkedHashMap<>();
        for (UpServerInfo info : new UpServerInfoManager().getAllServerInfos()) {
            // A blank project name goes to the "default" group, and the LinkedHashMap keeps groups
            // in first-seen order: servers of projects a, blank, a give {a:[1st,3rd],
            // default:[2nd]}.
            String project = Util.isBlank(info.getProjectName()) ? "default" : info.getProjectName();
            cluster.computeIfAbsent(project, k -> new ArrayList<>()).add(info);
        }
        return cluster;
    }

    public static void writeUpCluster2Json(Map<String, List<UpServerInfo>> cluster, String taskId) throws Exception {
        File file = new File(GCONSTUClient.upManifestPath, "upCluster_" + taskId + ".json");
        // Creates the manifest directory if needed; Files.write then replaces any earlier file of
        // the same task.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), JSON.toJSONString(cluster).getBytes(StandardCharsets.UTF_8));
    }
}
