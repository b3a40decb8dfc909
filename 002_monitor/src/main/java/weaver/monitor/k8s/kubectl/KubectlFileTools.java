/*
 * Singleton that K8s selects when the tools setting is kubectl; all behaviour comes from
 * BaseFileTools, and the holder class creates it on first getInstance.
 */
package weaver.monitor.k8s.kubectl;

import weaver.monitor.k8s.K8sFileTools;
import weaver.monitor.k8s.common.BaseFileTools;

public class KubectlFileTools extends BaseFileTools implements K8sFileTools {

    private KubectlFileTools() {
    }

    private static class KubectlFileToolsHolder {
        private static final KubectlFileTools HOLDER = new KubectlFileTools();
    }

    public static KubectlFileTools getInstance() {
        return KubectlFileToolsHolder.HOLDER;
    }

}
