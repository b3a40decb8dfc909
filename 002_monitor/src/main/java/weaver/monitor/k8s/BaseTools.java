package weaver.monitor.k8s;

import cn.hutool.core.collection.CollectionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.util.UtilShell;

/**
 * Shared base of the Kubernetes tools. The namespace the monitor works in is kept in
 * systemSetting.properties under env.container.namespace (the key ExecSessionPoolManager reads).
 * The operations common to every tools flavour are built here on the flavour's own pod listing,
 * pod exec and scaling.
 */
public abstract class BaseTools {

    public static final Logger logger = Logger.getLogger(BaseTools.class);

    private static final String NAMESPACE_KEY = "env.container.namespace";

    /**
     * A pod name is a DNS-1123 subdomain; it is pasted into kubectl command lines, so nothing else
     * passes.
     */
    private static final Pattern POD_NAME = Pattern.compile("[a-z0-9]([-a-z0-9]*[a-z0-9])?(\\.[a-z0-9]([-a-z0-9]*[a-z0-9])?)*");

    public static String getNamespace() {
        return SystemSetting.getProperty(NAMESPACE_KEY);
    }

    public static boolean existNamespace() {
        return StringUtils.isNotBlank(getNamespace());
    }

    /**
     * Saves the namespace only if kubectl finds it in the cluster.
     */
    public static boolean setNamespace(String namespace) {
        if (StringUtils.isBlank(namespace)) {
            return false;
        }
        try {
            Process p = new ProcessBuilder("kubectl", "get", "namespace", namespace.trim())
                    .redirectErrorStream(true).start();
            if (!p.waitFor(30, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return false;
            }
            if (p.exitValue() != 0) {
                logger.warn("namespace {} not found", namespace);
                return false;
            }
        } catch (Exception e) {
            logger.error("kubectl get namespace {} failed", namespace, e);
            return false;
        }
        SystemSetting.setProperty(NAMESPACE_KEY, namespace.trim());
        return true;
    }

    /**
     * The first port of the server's Kubernetes service, or null when it has none.
     */
    public static Integer getIntPort(String serverName) {
        String name = ContainerInfoMap.containNameMap(serverName) ? ContainerInfoMap.getName(serverName) : serverName;
        String rs = UtilShell.getInstance().doLinuxShell(CollectionUtil.newArrayList("kubectl", "get", "service", name,
                "-n", getNamespace(), "-o", "jsonpath={.spec.ports[0].port}"), null, "\n", 10000L, "kubectl get service port");
        return rs != null && rs.trim().matches("\\d+") ? Integer.valueOf(rs.trim()) : null;
    }

    public abstract List<PodInfo> getPodInfos(String keyword, long overTime, Predicate<String> filter);

    public abstract String doCommandInPod(String cmd, String podName, long overTime);

    public abstract void scale(String serverName, int replicas, PodControl podControl);

    /**
     * The lines of kubectl get pods -o wide (no header) whose pod name contains the keyword and
     * passes the filter (a null filter passes every pod).
     */
    protected List<String> getPodLines(String keyword, long overTime, Predicate<String> filter) {
        String rs = UtilShell.getInstance().doLinuxShell(CollectionUtil.newArrayList("/bin/sh", "-c",
                "kubectl get pods -n " + getNamespace() + " -o wide --no-headers"), null, "\n", overTime, "kubectl get pods");
        if (StringUtils.isBlank(rs)) {
            return new ArrayList<>();
        }
        return Arrays.stream(rs.split("\\n"))
                .filter(StringUtils::isNotBlank)
                .filter(line -> !StringUtils.containsIgnoreCase(line, "No resources found in"))
                .filter(line -> {
                    String podName = line.trim().split("\\s+")[0];
                    return (StringUtils.isBlank(keyword) || podName.contains(keyword)) && (filter == null || filter.test(podName));
                })
                .collect(Collectors.toList());
    }

    protected boolean validatePodName(String podName) {
        if (podName == null || podName.length() > 253 || !POD_NAME.matcher(podName).matches()) {
            logger.warn("invalid pod name: {}", podName);
            return false;
        }
        return true;
    }

    public List<String> getPodNames(String serverAlias, long timeout) {
        return getPodNames(serverAlias, timeout, null);
    }

    public List<String> getPodNames(String serverAlias, long timeout, Predicate<String> predicate) {
        return getPodInfos(serverAlias, timeout, predicate).stream().map(PodInfo::getName).collect(Collectors.toList());
    }

    public List<String> doCommandGetLinesInPod(String command, String podName, long overTime) {
        String rs = doCommandInPod(command, podName, overTime);
        if (rs == null) {
            return new ArrayList<>();
        }
        return Arrays.stream(rs.split("\\r?\\n")).filter(StringUtils::isNotBlank).collect(Collectors.toList());
    }

    /**
     * The pid of the oldest java process in the pod (the server's main JVM), or null.
     */
    public Integer getMasterJavaPid(String podName) {
        String rs = doCommandInPod("pgrep -o java", podName, 10000);
        return rs != null && rs.trim().matches("\\d+") ? Integer.valueOf(rs.trim()) : null;
    }

    /**
     * The working directory of the server's main JVM in the pod, or null.
     */
    public String getServerPathInPod(String podName) {
        Integer pid = getMasterJavaPid(podName);
        if (pid == null) {
            return null;
        }
        String rs = doCommandInPod("readlink -f /proc/" + pid + "/cwd", podName, 10000);
        return StringUtils.isBlank(rs) ? null : rs.trim();
    }

    public DeploymentInfo getDeploymentInfoByName(String deployment, List<DeploymentInfo> deploymentInfos) {
        String name = ContainerInfoMap.containNameMap(deployment) ? ContainerInfoMap.getName(deployment) : deployment;
        return deploymentInfos.stream().filter(d -> StringUtils.equalsAny(d.getName(), deployment, name)).findFirst().orElse(null);
    }

    public StatefulsetsInfo getStatefulsetsInfoByName(String statefulsets, List<StatefulsetsInfo> statefulsetsInfos) {
        String name = ContainerInfoMap.containNameMap(statefulsets) ? ContainerInfoMap.getName(statefulsets) : statefulsets;
        return statefulsetsInfos.stream().filter(s -> StringUtils.equalsAny(s.getName(), statefulsets, name)).findFirst().orElse(null);
    }

    /**
     * Scales the server to 0 and waits (up to timeout ms) until its pods are gone; returns the pods
     * that were running before.
     */
    public List<String> stopServer(String deploySimpleName, Integer timeout, PodControl podControl) {
        List<String> before = getPodNames(deploySimpleName, 10000);
        scale(deploySimpleName, 0, podControl);
        waitPods(deploySimpleName, timeout, pods -> pods.isEmpty());
        return before;
    }

    public String stopServer(String deploySimpleName) {
        return String.join("\n", stopServer(deploySimpleName, 60000, PodControl.deployment));
    }

    /**
     * Scales the server to one replica and waits (up to timeout ms) until a pod of it is Running;
     * returns its pods.
     */
    public List<String> startServer(String serverSimpleName, Integer timeout, PodControl podControl) {
        scale(serverSimpleName, 1, podControl);
        waitPods(serverSimpleName, timeout, pods -> pods.stream().anyMatch(p -> p.getPodStatus() == PodStatus.Running));
        return getPodNames(serverSimpleName, 10000);
    }

    private void waitPods(String server, Integer timeout, Predicate<List<PodInfo>> done) {
        long end = System.currentTimeMillis() + (timeout == null ? 60000 : timeout);
        while (!done.test(getPodInfos(server, 10000, null)) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * kubectl resource kinds that can be scaled; the constant's name is the kind on the command
     * line.
     */
    public enum PodControl {
        deployment, statefulset
    }

    public enum PodStatus {
        Pending, Running, Succeeded, Failed, Terminating, ContainerCreating, CrashLoopBackOff, Error, Completed, Unknown;

        public static PodStatus toPodStatus(String status) {
            for (PodStatus s : values()) {
                if (s.name().equalsIgnoreCase(StringUtils.trim(status))) {
                    return s;
                }
            }
            return Unknown;
        }
    }

    /**
     * One line of kubectl get pods -o wide.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class PodInfo {
        private String name;
        private String ready;
        private PodStatus podStatus;
        private String status;
        private String restarts;
        private String age;
        private String ip;
        private String node;
        private String nominatedNode;
        private String readinessGates;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class DeploymentInfo {
        private String name;
        private String ready;
        private Long upToDate;
        private Long available;
        private String age;
        private String images;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class StatefulsetsInfo {
        private String name;
        private String ready;
        private String age;
        private String images;
    }

    /**
     * Servers whose deployment is named differently from the server: systemSetting.properties
     * container.name.&lt;server&gt;=&lt;deployment&gt;.
     */
    public static class ContainerInfoMap {
        private static final String PREFIX = "container.name.";

        public static boolean containNameMap(String serverName) {
            return StringUtils.isNotBlank(SystemSetting.getProperty(PREFIX + serverName));
        }

        public static String getName(String serverName) {
            return SystemSetting.getProperty(PREFIX + serverName);
        }
    }
}
