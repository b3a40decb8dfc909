/*
 * Runs kubectl through a shell to list, inspect, scale, restart and exec into pods, deployments
 * and statefulsets in the namespace that getNamespace() supplies. Each call starts its own kubectl
 * process with its own timeout and parses the whitespace-aligned text output into BaseTools info
 * objects or plain strings. The list methods make two kubectl calls, one for status columns and
 * one for images, and join the results by resource name. The describe and YAML lookups first try
 * the name as given, then retry with the name mapped through ContainerInfoMap when kubectl reports
 * NotFound.
 */
package weaver.monitor.k8s.kubectl;

import cn.hutool.core.collection.CollectionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.k8s.BaseTools;
import weaver.monitor.k8s.KubernetesTools;
import weaver.monitor.k8s.common.entity.PodAlert;
import weaver.monitor.k8s.kubectl.execpool.ExecSessionPoolManager;
import weaver.monitor.util.UtilShell;

public class KubectlTools extends BaseTools implements KubernetesTools {

    protected KubectlTools() {
    }

    /**
     * The JVM initializes this holder class once, on the first getInstance call, so every caller
     * gets the same instance without explicit locking.
     */
    private static class KubectlToolsHolder {
        private final static KubectlTools HOLDER = new KubectlTools();
    }

    public static KubectlTools getInstance() {
        return KubectlTools.KubectlToolsHolder.HOLDER;
    }

    /**
     * Wraps a value in single quotes so the shell passes it to kubectl as one literal argument.
     */
    private static String shellQuote(String value) {
        // Each embedded single quote becomes '\'' (close quote, escaped quote, reopen), so it's
        // becomes 'it'\''s'; a null value becomes the literal 'null' through String.valueOf.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    @Override
    public List<BaseTools.PodInfo> getPodInfos(String keyword, long overTime, Predicate<String> filter) {
        List<String> podLines = getPodLines(keyword, overTime, filter);
        return podLines.stream().map(podLine -> {
            // Fields are split on runs of three or more whitespace characters, taking kubectl's
            // column padding as the separator, so a value with one or two inner spaces stays in
            // one field.
            List<String> rows = CollectionUtil.newArrayList(Arrays.asList(podLine.split("\\s{3,}")));
            // Each line must yield at least nine fields. Field 2 is passed twice: once converted
            // to a PodStatus and once as the raw status text.
            return new BaseTools.PodInfo(rows.get(0), rows.get(1), BaseTools.PodStatus.toPodStatus(rows.get(2)),
                    rows.get(2), rows.get(3), rows.get(4), rows.get(5), rows.get(6),
                    rows.get(7), rows.get(8));
        }).collect(Collectors.toList());
    }

    @Override
    public List<BaseTools.DeploymentInfo> getDeploymentInfos(long overTime) {
        List<String> deploymentLines = getDeploymentLines(overTime);
        // The image map comes from a separate kubectl call. A deployment missing from it gets a
        // null image.
        Map<String, String> imageMap = getDeploymentImageMap(overTime);
        return deploymentLines.stream().map(deploymentLine -> {
            List<String> rows = CollectionUtil.newArrayList(Arrays.asList(deploymentLine.split("\\s{3,}")));
            // For "web   1/1   1   1   5d", READY stays the text "1/1", UP-TO-DATE and AVAILABLE
            // are parsed to 1 and 1, and AGE is "5d". A non-numeric field here throws
            // NumberFormatException.
            return new BaseTools.DeploymentInfo(rows.get(0), rows.get(1), Long.parseLong(rows.get(2)), Long.parseLong(rows.get(3)),
                    rows.get(4), imageMap.get(rows.get(0)));
        }).collect(Collectors.toList());
    }

    private List<String> getDeploymentLines(long overTime) {
        String kbRs = getDeploymentRs(overTime);
        if (StringUtils.isNotBlank(kbRs)) {
            // Blank lines are dropped, as is the "No resources found in ..." message kubectl
            // prints for an empty namespace, so an empty namespace yields an empty list instead of
            // a bogus row.
            return CollectionUtil.newArrayList(Arrays.asList(kbRs.split("\\n"))).stream().
                    filter(StringUtils::isNotBlank).
                    filter(line -> !StringUtils.containsIgnoreCase(line, "No resources found "
                            + "in")).
                    collect(Collectors.toList());
        }
        return new ArrayList<>();
    }


    private Map<String, String> getDeploymentImageMap(long overTime) {
        Map<String, String> rs = new HashMap<>();
        String images = getDeployImagesRs(overTime);
        if (StringUtils.isNotBlank(images)) {
            for (String line : images.split("\\n")) {
                List<String> rows = CollectionUtil.newArrayList(Arrays.asList(line.split("\\s{3,}")));
                // Lines without both a name and an image column are skipped. If a name repeats,
                // the later line overwrites the earlier entry.
                if (rows.size() < 2) {
                    continue;
                }
                rs.put(rows.get(0), rows.get(1));
            }
        }
        return rs;
    }


    @Override
    public List<BaseTools.StatefulsetsInfo> getStatefulsetsInfos(long overTime) {
        List<String> lines = getStatefulsetsLines(overTime);
        // Same two-call join as for deployments, keyed by statefulset name.
        Map<String, String> imageMap = getStatefulsetsImageMap(overTime);
        return lines.stream().map(line -> {
            List<String> rows = CollectionUtil.newArrayList(Arrays.asList(line.split("\\s{3,}")));
            // Only the first three fields (name, ready count, age column) are read; more columns
            // are ignored.
            return new BaseTools.StatefulsetsInfo(rows.get(0), rows.get(1), rows.get(2),
                    imageMap.get(rows.get(0)));
        }).collect(Collectors.toList());
    }

    private List<String> getStatefulsetsLines(long overTime) {
        String kbRs = getStatefulsetsRs(overTime);
        if (StringUtils.isNotBlank(kbRs)) {
            return CollectionUtil.newArrayList(Arrays.asList(kbRs.split("\\n"))).stream().
                    filter(StringUtils::isNotBlank).
                    filter(line -> !StringUtils.containsIgnoreCase(line, "No resources found "
                            + "in")).
                    collect(Collectors.toList());
        }
        return new ArrayList<>();
    }


    private Map<String, String> getStatefulsetsImageMap(long overTime) {
        Map<String, String> rs = new HashMap<>();
        String images = getStatefulsetsImagesRs(overTime);
        if (StringUtils.isNotBlank(images)) {
            for (String line : images.split("\\n")) {
                List<String> rows = CollectionUtil.newArrayList(Arrays.asList(line.split("\\s{3,}")));
                if (rows.size() < 2) {
                    continue;
                }
                rs.put(rows.get(0), rows.get(1));
            }
        }
        return rs;
    }

    @Override
    public Map<String, String> getPodImageMap(long overTime) {
        Map<String, String> rs = new HashMap<>();
        // The jsonpath output puts the pod name, three spaces and the first image on one line,
        // then each further container image on a line of its own.
        String kbRs = getPodImagesRs(overTime);;
        if (StringUtils.isNotBlank(kbRs)) {
            for (String line : kbRs.split("\\n")) {
                List<String> rows = CollectionUtil.newArrayList(Arrays.asList(line.split("\\s{3,}")));
                // For "api   img1" followed by "img2", the second line has one field and is
                // skipped, so each pod maps to the image of its first container.
                if (rows.size() < 2) {
                    continue;
                }
                rs.put(rows.get(0), rows.get(1));
            }
        }
        return rs;
    }


    @Override
    public String doCommandInPod(String cmd, String podName, long overTime) {
        // An invalid pod name returns null without running anything. The name is not quoted below,
        // so this check is its only guard.
        if (!validatePodName(podName)) {
            return null;
        }
        // With the persistentExec setting at "1", the command runs through a pooled exec session.
        // With the default "0", a new kubectl exec process is started for each call.
        if (SystemSetting.getProperty("persistentExec", "0").equals("1")) {
            return ExecSessionPoolManager.execCommand(podName, cmd, overTime);
        }

        // The command is quoted so that /bin/sh passes it as one argument to bash -c inside the
        // container.
        return UtilShell.getInstance().doLinuxShell(CollectionUtil.newArrayList(
                        "/bin/sh", "-c", "kubectl exec -n " + getNamespace() + "  " + podName + " -- bash -c " +
                        shellQuote(cmd)),
                null, "\n", overTime, "kubectl exec curl", "utf-8", true);
    }


    private String getDeploymentRs(long overTime) {
        return UtilShell.getInstance().doLinuxShell(CollectionUtil.newArrayList(
                "/bin/sh", "-c", "kubectl get deployments -n " + getNamespace() + " --no-headers"),
                null, "\n", overTime, "kubectl get deployments");
    }

    private String getDeployImagesRs(long overTime) {
        // The custom-columns expression lists every container image of the pod template in one
        // IMAGE column, which the image map stores as a single string.
        return UtilShell.getInstance().doLinuxShell(CollectionUtil.newArrayList(
                "/bin/sh", "-c", "kubectl get deployments -n "
                        + getNamespace() + " -o custom-columns=NAME:.metadata.name,IMAGE:.spec.template.spec.containers[*].image --no-headers"),
                null, "\n", overTime, "kubectl get deployments images");
    }


    private String getStatefulsetsRs(long overTime) {
        return UtilShell.getInstance().doLinuxShell(CollectionUtil.newArrayList(
                "/bin/sh", "-c", "kubectl get statefulsets -n " + getNamespace() + " --no-headers"), null
                , "\n", overTime, "kubectl get statefulsets");
    }

    private String getStatefulsetsImagesRs(long overTime) {
        return UtilShell.getInstance().doLinuxShell(CollectionUtil.newArrayList(
                "/bin/sh", "-c", "kubectl get statefulsets -n "
                        + getNamespace() + " -o custom-columns=NAME:.metadata.name,IMAGE:.spec.template.spec.containers[*].image --no-headers"),
                null, "\n", overTime, "kubectl get statefulsets images");
    }

    private String getPodImagesRs(long overTime) {
        // The jsonpath is wrapped in double quotes so /bin/sh does not treat its braces, brackets
        // and single quotes as shell syntax.
        return UtilShell.getInstance().doLinuxShell(CollectionUtil.newArrayList(
                "/bin/sh", "-c", "kubectl get pods -n "
                        + getNamespace() + " -o=jsonpath=\"{range .items[*]}{.metadata"
                        + ".name}{'   '}{range .spec.containers[*]}{.image}{'\\n'}{end}{end}\""),
                null, "\n", overTime, "kubectl get pod images");
    }


    @Override
    public void scale(String serverName, int replicas, BaseTools.PodControl podControl) {
        String containerName = serverName;
        // Unlike the describe and YAML methods, scale applies the ContainerInfoMap name up front,
        // with no first try under the given name.
        if (BaseTools.ContainerInfoMap.containNameMap(serverName)) {
            containerName = BaseTools.ContainerInfoMap.getName(serverName);
        }

        // The PodControl constant's name is used as the resource kind. Output is discarded and the
        // call waits at most 10 seconds.
        UtilShell.getInstance().doLinuxShell(CollectionUtil.newArrayList(
                "/bin/sh", "-c", "kubectl scale " + podControl.name() + " "
                        + shellQuote(containerName) + " -n " + getNamespace() + " --replicas=" + replicas),
                null, "\n", 10000L, "kubectl scale");
    }

    @Override
    public void deletePod(String podName) {
        // The pod name is quoted but not validated here, unlike in doCommandInPod.
        UtilShell.getInstance().doLinuxShell(CollectionUtil.newArrayList("/bin/sh", "-c", "kubectl delete pod " + shellQuote(podName) + " -n " + getNamespace()),
                null, "\n", 10000L, "kubectl delete");
    }


    @Override
    public String describeDeploy(String deployName) {
        String rs = UtilShell.getInstance().doLinuxShell(CollectionUtil.newArrayList("/bin/sh", "-c", "kubectl describe deployment " + shellQuote(deployName) + " " +
                "-n " + getNamespace()), null, "\n"
                , 10000L, "kubectl describe deployment");


        // A retry happens only when the name has a mapping and the first output contains kubectl's
        // NotFound error. Otherwise the first result, including any error text, is returned as is.
        if (BaseTools.ContainerInfoMap.containNameMap(deployName) && StringUtils.containsIgnoreCase(rs, "Error from server " +
                "(NotFound)")) {
            rs = UtilShell.getInstance().doLinuxShell(CollectionUtil.newArrayList("/bin/sh", "-c", "kubectl describe deployment "
                    + shellQuote(BaseTools.ContainerInfoMap.getName(deployName)) + " -n " + getNamespace()), null, "\n"
                    , 10000L, "kubectl describe deployment");
        }
        return rs;
    }

    @Override
    public void restartDeployment(String deployName) {
        // Restarts get 30 seconds, longer than the 10 seconds used for reads, since rollout
        // restart has to update the workload.
        UtilShell.getInstance().doLinuxShell(CollectionUtil.newArrayList("/bin/sh", "-c", "kubectl rollout restart deployment "
                + shellQuote(deployName) + " -n " + getNamespace()), null, "\n", 30000L, "kubectl restart");
    }

    @Override
    public void restartStatefulsets(String statefulsetName) {
        UtilShell.getInstance().doLinuxShell(CollectionUtil.newArrayList("/bin/sh", "-c", "kubectl rollout restart statefulset "
                + shellQuote(statefulsetName) + " -n " + getNamespace()), null, "\n", 30000L, "kubectl " +
                "restart");
    }

    @Override
    public String getDeployYaml(String deployName) {
        String rs = UtilShell.getInstance().doLinuxShell(CollectionUtil.newArrayList("/bin/sh", "-c", "kubectl get deployment " + shellQuote(deployName) +
                " -o " +
                "yaml -n "
                + getNamespace()), null, "\n", 10000L, "kubectl -o yaml");

        // Same NotFound retry with the mapped name as describeDeploy.
        if (BaseTools.ContainerInfoMap.containNameMap(deployName) && StringUtils.containsIgnoreCase(rs, "Error from server " +
                "(NotFound)")) {
            rs = UtilShell.getInstance().doLinuxShell(CollectionUtil.newArrayList("/bin/sh", "-c", "kubectl get deployment " +
                            shellQuote(BaseTools.ContainerInfoMap.getName(deployName)) +
                            " -o " +
                            "yaml -n "
                            + getNamespace()), null, "\n", 10000L
                    , "kubectl -o yaml");
        }
        return rs;
    }




    @Override
    public String describeStatefulsets(String deployName) {
        String rs = UtilShell.getInstance().doLinuxShell(CollectionUtil.newArrayList("/bin/sh", "-c", "kubectl describe statefulsets " + shellQuote(deployName) +
                " -n "
                + getNamespace()), null, "\n", 10000L, "kubectl describe statefulsets");

        // Same fallback for statefulsets: retried with the mapped name only on a NotFound error.
        if (BaseTools.ContainerInfoMap.containNameMap(deployName) && StringUtils.containsIgnoreCase(rs, "Error from server " +
                "(NotFound)")) {
            rs = UtilShell.getInstance().doLinuxShell(CollectionUtil.newArrayList("/bin/sh", "-c", "kubectl describe statefulsets" +
                    " "
                    + shellQuote(BaseTools.ContainerInfoMap.getName(deployName)) + " -n " + getNamespace()), null, "\n", 10000L, "kubectl describe statefulsets");
        }
        return rs;
    }


    @Override
    public String getStatefulsetsYaml(String deployName) {
        String rs = UtilShell.getInstance().doLinuxShell(CollectionUtil.newArrayList("/bin/sh", "-c", "kubectl get statefulsets " + shellQuote(deployName)
                        + " -o yaml -n "
                        + getNamespace()), null, "\n", 10000L,
                "kubectl -o yaml");
        // Retried under the ContainerInfoMap name only when the first lookup returned a NotFound
        // error.
        if (BaseTools.ContainerInfoMap.containNameMap(deployName) && StringUtils.containsIgnoreCase(rs, "Error from server " +
                "(NotFound)")) {
            rs = UtilShell.getInstance().doLinuxShell(CollectionUtil.newArrayList("/bin/sh", "-c", "kubectl get statefulsets " + shellQuote(BaseTools.ContainerInfoMap.getName(deployName)) + " -o yaml -n "
                    + getNamespace()), null, "\n", 10000L
                    , "kubectl -o yaml");
        }
        return rs;
    }

    @Override
    public String getPodYaml(String podName) {
        // No name fallback here: pod names are used exactly as given.
        return UtilShell.getInstance().doLinuxShell(CollectionUtil.newArrayList("/bin/sh", "-c", "kubectl get pod " + shellQuote(podName) + " -o yaml -n "
                + getNamespace()), null, "\n", 10000L, "kubectl -o yaml");
    }

    /**
     * One text per pod condition of the server that is not True, e.g.
     * "pod-x 容器未就绪，ContainersReady False"; when podName is one of the server's pods only that
     * pod is checked. The list is mutable (ContainerStatusWarning removes entries from it).
     */
    @Override
    public List<String> checkPodAlertsStr(String serverName, String podName) {
        List<String> alerts = new ArrayList<>();
        for (PodAlert alert : checkPodAlerts(serverName, podName)) {
            // Condition types missing from CONDITION_TEXT fall back to a generic text. A reason is
            // appended in full-width parentheses only when checkPodAlerts found one.
            alerts.add(alert.getPodName() + " " + CONDITION_TEXT.getOrDefault(alert.getType(), "容器异常") + "，" + alert.getType()
                    + " " + alert.getStatus() + (alert.getReason() != null ? "（" + alert.getReason() + "）" : ""));
        }
        return alerts;
    }

    /**
     * Keyed by the four standard pod condition types and filled once in the static block below.
     */
    private static final Map<String, String> CONDITION_TEXT = new HashMap<>();

    static {
        CONDITION_TEXT.put("PodScheduled", "容器未调度");
        CONDITION_TEXT.put("Initialized", "容器未初始化");
        CONDITION_TEXT.put("ContainersReady", "容器未就绪");
        CONDITION_TEXT.put("Ready", "容器组未就绪");
    }

    /**
     * The pod conditions of the server that are not True (with Kubernetes' reason); when podName is
     * one of the server's pods only that pod is checked.
     */
    @Override
    public List<PodAlert> checkPodAlerts(String serverName, String podName) {
        // getPodNames lists the server's pods. The list is narrowed to podName only when podName
        // is among them, so an unknown or null podName checks all of the server's pods.
        List<String> pods = getPodNames(serverName, 10000L);
        if (pods.contains(podName)) {
            pods = CollectionUtil.newArrayList(podName);
        }
        List<PodAlert> alerts = new ArrayList<>();
        for (String pod : pods) {
            // Arguments go straight to kubectl with no /bin/sh, so the jsonpath needs no shell
            // quoting. Each condition prints as type, status and reason separated by three spaces.
            String rs = UtilShell.getInstance().doLinuxShell(CollectionUtil.newArrayList("kubectl", "get", "pod", pod,
                    "-n", getNamespace(), "-o", "jsonpath={range .status.conditions[*]}{.type}{'   '}{.status}{'   '}{.reason}{'\\n'}{end}"),
                    null, "\n", 10000L, "kubectl get pod conditions");
            if (StringUtils.isBlank(rs)) {
                continue;
            }
            for (String line : rs.split("\\n")) {
                // For "Ready   False   ContainersNotReady" this gives type Ready, status False and
                // the reason. When the reason is empty, the line splits into just type and status.
                String[] rows = line.trim().split("\\s{3,}");
                // Lines without a status are skipped, and conditions whose status is True
                // (compared ignoring case) are not alerts.
                if (rows.length < 2 || "True".equalsIgnoreCase(rows[1])) {
                    continue;
                }
                // With only two fields, for example "Ready   False", the alert gets a null reason.
                alerts.add(new PodAlert(pod, rows[0], rows[1], rows.length > 2 ? rows[2] : null));
            }
        }
        return alerts;
    }

}
