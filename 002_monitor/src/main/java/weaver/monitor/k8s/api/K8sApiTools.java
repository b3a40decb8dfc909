/*
 * Lists pods by running kubectl get pods -o json in the configured namespace and turning each API
 * item into a PodInfo, in the same shape as the printed listing. Name matching follows
 * getPodLines; only the pod listing is overridden, and the instance is a lazily built singleton.
 */
package weaver.monitor.k8s.api;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.k8s.BaseTools;
import weaver.monitor.k8s.kubectl.KubectlTools;
import weaver.monitor.util.UtilShell;

/**
 * The tools for container.kubernetes.tools=API: pods are read as the cluster's API objects
 * (kubectl get pods -o json) instead of kubectl's printed columns; every other operation is the
 * kubectl one.
 */
public class K8sApiTools extends KubectlTools {

    private K8sApiTools() {
    }

    /**
     * The JVM initialises this holder on the first getInstance call, so the single instance is
     * built lazily without locking.
     */
    private static class K8sApiToolsHolder {
        private static final K8sApiTools HOLDER = new K8sApiTools();
    }

    public static K8sApiTools getInstance() {
        return K8sApiToolsHolder.HOLDER;
    }

    @Override
    public List<BaseTools.PodInfo> getPodInfos(String keyword, long overTime, Predicate<String> filter) {
        List<BaseTools.PodInfo> rs = new ArrayList<>();
        String json = UtilShell.getInstance().doLinuxShell(CollectionUtil.newArrayList("kubectl", "get", "pods",
                "-n", getNamespace(), "-o", "json"), null, "\n", overTime, "kubectl get pods json");
        // Blank output or text that is not a JSON object, such as a kubectl error, yields an empty
        // list instead of a parse failure.
        if (StringUtils.isBlank(json) || !json.trim().startsWith("{")) {
            return rs;
        }
        JSONArray items = JSON.parseObject(json).getJSONArray("items");
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject pod = items.getJSONObject(i);
            String name = pod.getJSONObject("metadata").getString("name");
            // A blank keyword matches every pod and a null filter passes every pod.
            if ((StringUtils.isNotBlank(keyword) && !name.contains(keyword)) || (filter != null && !filter.test(name))) {
                continue;
            }
            JSONObject status = pod.getJSONObject("status");
            JSONArray containers = status.getJSONArray("containerStatuses");
            int ready = 0;
            int restarts = 0;
            // With two containers, one ready with 3 restarts and one not ready with 1, ready is
            // 1/2 and restarts is 4; a pod without containerStatuses gives 0/0 and 0.
            int total = containers == null ? 0 : containers.size();
            for (int c = 0; c < total; c++) {
                ready += containers.getJSONObject(c).getBooleanValue("ready") ? 1 : 0;
                restarts += containers.getJSONObject(c).getIntValue("restartCount");
            }
            // A deletionTimestamp makes the status Terminating whatever the phase; a null phase
            // maps to PodStatus Unknown.
            String phase = pod.getJSONObject("metadata").containsKey("deletionTimestamp") ? "Terminating" : status.getString("phase");
            rs.add(new BaseTools.PodInfo(name, ready + "/" + total, BaseTools.PodStatus.toPodStatus(phase), phase,
                    String.valueOf(restarts), pod.getJSONObject("metadata").getString("creationTimestamp"),
                    status.getString("podIP"), pod.getJSONObject("spec").getString("nodeName"),
                    StringUtils.defaultIfBlank(status.getString("nominatedNodeName"), "<none>"), "<none>"));
        }
        return rs;
    }
}
