/*
 * Exercises the monitor's Kubernetes access through two routes, K8s.K8S_COMMON_TOOLS and
 * KubectlTools, against the cluster reached by the kubectl on the tests' PATH, and checks
 * ContainerStatusWarning on the gateway pod. The class setup leaves the namespace at weaver, and
 * every test relies on it; the test that switches to default switches back in finally. The warning
 * test inserts database rows, writes the upgrade setting file and creates a marker file that turns
 * the gateway pod not ready, then undoes all three.
 */
package weaver.monitor.k8s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import cn.hutool.core.io.FileUtil;


import weaver.monitor.MonitorTestContext;
import weaver.monitor.k8s.kubectl.KubectlTools;
import weaver.monitor.k8s.kubectl.execpool.ExecSessionPoolManager;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.dfault.warn.ContainerStatusWarning;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.util.ContainerUtil;

/**
 * The Kubernetes tools against the kubectl stand-in (stubs/kubectl, on the tests' PATH), whose
 * cluster runs weaver-gateway (1 pod), weaver-base-service (2 pods) and weaver-redis in the
 * namespace weaver; and the container status warning of the pods.
 */
public class KubernetesToolsTest {

    @BeforeClass
    public static void namespace() throws Exception {
        // Called first for its side effect of starting the shared context, before any tool is
        // touched.
        MonitorTestContext.get();
        // A namespace the cluster lacks reports false; the accepted weaver call must come last so
        // every test starts there.
        assertFalse(BaseTools.setNamespace("no-such-namespace"));
        assertTrue(BaseTools.setNamespace("weaver"));
    }

    @Test
    public void podsAreListedByBothTools() {
        // Base-service has two pods, and the kubectl route must return the same names in the same
        // order, since List equality compares by position.
        List<String> api = K8s.K8S_COMMON_TOOLS.getPodNames("weaver-base-service", 10000);
        assertEquals(2, api.size());
        assertEquals(api, KubectlTools.getInstance().getPodNames("weaver-base-service", 10000));
        // A null third argument still yields redis's pods, and the first one's status parses to
        // the Running constant.
        assertEquals(BaseTools.PodStatus.Running, KubectlTools.getInstance().getPodInfos("weaver-redis", 10000, null).get(0).getPodStatus());
        // The gateway's port comes back as an Integer, here 8080.
        assertEquals(Integer.valueOf(8080), BaseTools.getIntPort("weaver-gateway"));
    }

    @Test
    public void deploymentsCarryTheirImages() {
        // getDeploymentInfoByName picks one entry out of the list that getDeploymentInfos just
        // returned, so both see the same namespace.
        BaseTools.DeploymentInfo d = KubectlTools.getInstance().getDeploymentInfoByName("weaver-base-service",
                KubectlTools.getInstance().getDeploymentInfos(10000));
        // Ready stays as the raw ready/desired text, while up-to-date is parsed to a Long.
        assertEquals("2/2", d.getReady());
        assertEquals(Long.valueOf(2), d.getUpToDate());
        assertEquals("registry.local/weaver-base-service:1.0", d.getImages());
    }

    @Test
    public void aNamespaceWithoutWorkloadsHasNone() {
        // The namespace is static state shared by every later call, hence the restore in finally.
        assertTrue(BaseTools.setNamespace("default"));
        try {
            // A namespace without workloads yields empty lists, not null, or isEmpty would throw.
            assertTrue(KubectlTools.getInstance().getDeploymentInfos(10000).isEmpty());
            assertTrue(KubectlTools.getInstance().getStatefulsetsInfos(10000).isEmpty());
        } finally {
            BaseTools.setNamespace("weaver");
        }
    }

    @Test
    public void commandsRunInThePod() throws Exception {
        // The pod name is taken from the listing so both exec routes target a real pod.
        String pod = K8s.K8S_COMMON_TOOLS.getPodNames("weaver-gateway", 10000).get(0);
        // The double quotes and the apostrophe must reach the pod's shell intact; trim drops
        // echo's trailing newline.
        assertEquals("it's here", K8s.K8S_COMMON_TOOLS.doCommandInPod("echo \"it's here\"", pod, 10000).trim());
        // The pooled exec session must return output in the same form as a fresh exec.
        assertEquals("pooled", ExecSessionPoolManager.execCommand(pod, "echo pooled", 10000).trim());
        // The root directory exists in any container, so this only checks the path probe itself.
        assertTrue(K8s.K8S_FILE_TOOLS.existInPod("/", pod));
        // a name that is not a pod name never reaches the shell
        assertNull(K8s.K8S_COMMON_TOOLS.doCommandInPod("echo x", "pod; rm -rf /", 10000));
    }

    @Test
    public void containerStatusWarningRaisesTheConditionsOfPodsThatAreNotReady() throws Exception {
        JdbcTemplate jdbc = MonitorTestContext.get().getBean(JdbcTemplate.class);
        // The setting file may already exist; its bytes are kept, and null means it is deleted
        // afterwards.
        File setting = new File(ContainerUtil.UPGRADE_SETTING);
        byte[] settingBefore = setting.isFile() ? Files.readAllBytes(setting.toPath()) : null;
        // While this file exists the cluster reports the gateway pod as not ready; it is created
        // only before the second read.
        File notReady = new File(System.getenv("KUBECTL_STANDIN_HOME"), "notready/weaver-gateway");
        // The warning is looked up by SERVERID, so row k8s-gw on the master machine names the
        // weaver-gateway service; an install task row with status 4 is added too, and both are
        // deleted in finally.
        jdbc.update("INSERT INTO server_info (id, machine_id, server_name, servertype, enable) VALUES ('k8s-gw', ?, 'weaver-gateway',"
                + " 'E10_MICRO', '1')", MachineInfoManager.MASTER_MACHINE_ID);
        jdbc.update("INSERT INTO server_install_task (task_id, install_type, status) VALUES ('k8s-task', 'normal', 4)");
        try {
            FileUtil.mkParentDirs(setting);
            // The setting is overwritten with containerType=k8s before any warning is computed.
            Files.write(setting.toPath(), "containerType=k8s\n".getBytes(StandardCharsets.UTF_8));
            Map<String, Object> conditions = Collections.singletonMap("SERVERID", "k8s-gw");
            // With all pods ready, the first raw datum's data is Boolean false.
            List<WarnRawData> healthy = new ContainerStatusWarning().getData(null, conditions).getWarnRawDataList();
            assertEquals(false, healthy.get(0).getData());

            FileUtil.touch(notReady);
            List<WarnRawData> alerts = new ContainerStatusWarning().getData(null, conditions).getWarnRawDataList();
            // Each failing condition becomes its own entry, ContainersReady first and then Ready;
            // each starts with the pod name and ends with the condition's status and reason in
            // parentheses.
            assertEquals(2, alerts.size());
            assertTrue(alerts.get(0).getData().toString(), alerts.get(0).getData().toString().startsWith("weaver-gateway-"));
            assertTrue(alerts.get(0).getData().toString().endsWith("容器未就绪，ContainersReady False（ContainersNotReady）"));
            assertTrue(alerts.get(1).getData().toString().endsWith("容器组未就绪，Ready False（ContainersNotReady）"));
        } finally {
            // The marker goes first so the pod reads as ready again, then the setting file is
            // restored or removed, then the inserted rows are deleted.
            notReady.delete();
            if (settingBefore != null) {
                Files.write(setting.toPath(), settingBefore);
            } else {
                setting.delete();
            }
            jdbc.update("DELETE FROM server_info WHERE id = 'k8s-gw'");
            jdbc.update("DELETE FROM server_install_task WHERE task_id = 'k8s-task'");
        }
    }
}
