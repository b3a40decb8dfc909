/*
 * Declares the cluster operations the monitor needs: finding pods for a server alias, listing
 * deployments and statefulsets and looking one up by name in a fetched list, and mapping pods to
 * images. It also covers stopping, starting, scaling and restarting workloads, running shell
 * commands in a pod, fetching describe and YAML text, and checking a pod for alerts. K8s picks one
 * implementation according to the tools setting.
 */
package weaver.monitor.k8s;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import weaver.monitor.k8s.common.entity.PodAlert;

public interface KubernetesTools {

    Integer getMasterJavaPid(String podName) ;

    String getServerPathInPod(String podName) ;

    List<String> getPodNames(String serverAlias, long timeout) ;

    List<String> getPodNames(String serverAlias, long timeout, Predicate<String> predicate) ;

    List<BaseTools.PodInfo> getPodInfos(String serverAlias, long timeout, Predicate<String> predicate) ;

    BaseTools.DeploymentInfo getDeploymentInfoByName(String deployment, List<BaseTools.DeploymentInfo> deploymentInfos);

    List<BaseTools.DeploymentInfo> getDeploymentInfos(long timeout);

    BaseTools.StatefulsetsInfo getStatefulsetsInfoByName(String statefulsets, List<BaseTools.StatefulsetsInfo> statefulsetsInfos);

    List<BaseTools.StatefulsetsInfo> getStatefulsetsInfos(long timeout);

    Map<String, String> getPodImageMap(long timeout) ;

    List<String> stopServer(String deploySimpleName, Integer timeout, BaseTools.PodControl podControl);

    String stopServer(String deploySimpleName) ;

    List<String> startServer(String serverSimpleName, Integer timeout, BaseTools.PodControl podControl);

    /**
     * BaseFileTools builds every in-pod existence check, read and mkdir on this call, always with
     * a 10000 ms limit, and treats the returned text as the command's output.
     */
    String doCommandInPod(String command, String podName, long overTime);

    List<String> doCommandGetLinesInPod(String command, String podName, long overTime) ;

    void scale(String serverSimpleName, int replicas, BaseTools.PodControl podControl);

    void deletePod(String podName);

    String describeDeploy(String deployName) ;

    void restartDeployment(String deployName) ;

    void restartStatefulsets(String statefulsetsName);

    String getDeployYaml(String deployName);

    String describeStatefulsets(String statefulsetsName);

    String getStatefulsetsYaml(String statefulsetsName);

    String getPodYaml(String podName) ;

    List<String> checkPodAlertsStr(String podName, String tailLine) ;

    List<PodAlert> checkPodAlerts(String podName, String tailLine) ;

}
