package weaver.monitor.k8s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.k8s.kubectl.KubectlTools;
import weaver.monitor.k8s.kubectl.execpool.ExecSessionPoolManager;

/**
 * The Kubernetes tools against the kubectl stand-in (stubs/kubectl, on the tests' PATH), whose
 * cluster runs weaver-gateway (1 pod), weaver-base-service (2 pods) and weaver-redis in the
 * namespace weaver.
 */
public class KubernetesToolsTest {

    @BeforeClass
    public static void namespace() throws Exception {
        MonitorTestContext.get();
        assertFalse(BaseTools.setNamespace("no-such-namespace"));
        assertTrue(BaseTools.setNamespace("weaver"));
    }

    @Test
    public void podsAreListedByBothTools() {
        List<String> api = K8s.K8S_COMMON_TOOLS.getPodNames("weaver-base-service", 10000);
        assertEquals(2, api.size());
        assertEquals(api, KubectlTools.getInstance().getPodNames("weaver-base-service", 10000));
        assertEquals(BaseTools.PodStatus.Running, KubectlTools.getInstance().getPodInfos("weaver-redis", 10000, null).get(0).getPodStatus());
        assertEquals(Integer.valueOf(8080), BaseTools.getIntPort("weaver-gateway"));
    }

    @Test
    public void deploymentsCarryTheirImages() {
        BaseTools.DeploymentInfo d = KubectlTools.getInstance().getDeploymentInfoByName("weaver-base-service",
                KubectlTools.getInstance().getDeploymentInfos(10000));
        assertEquals("2/2", d.getReady());
        assertEquals(Long.valueOf(2), d.getUpToDate());
        assertEquals("registry.local/weaver-base-service:1.0", d.getImages());
    }

    @Test
    public void commandsRunInThePod() throws Exception {
        String pod = K8s.K8S_COMMON_TOOLS.getPodNames("weaver-gateway", 10000).get(0);
        assertEquals("it's here", K8s.K8S_COMMON_TOOLS.doCommandInPod("echo \"it's here\"", pod, 10000).trim());
        assertEquals("pooled", ExecSessionPoolManager.execCommand(pod, "echo pooled", 10000).trim());
        assertTrue(K8s.K8S_FILE_TOOLS.existInPod("/", pod));
        // a name that is not a pod name never reaches the shell
        assertNull(K8s.K8S_COMMON_TOOLS.doCommandInPod("echo x", "pod; rm -rf /", 10000));
    }

    @Test
    public void healthyPodsRaiseNoAlerts() {
        List<String> alerts = K8s.K8S_COMMON_TOOLS.checkPodAlertsStr("weaver-gateway", "node-1");
        assertTrue(alerts.toString(), alerts.isEmpty());
    }
}
