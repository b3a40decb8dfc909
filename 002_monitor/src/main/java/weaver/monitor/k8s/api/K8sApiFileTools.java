/*
 * Singleton that K8s selects unless the tools setting is kubectl; all behaviour comes from
 * BaseFileTools, and the holder class creates it on first getInstance.
 */
package weaver.monitor.k8s.api;

import weaver.monitor.k8s.K8sFileTools;
import weaver.monitor.k8s.common.BaseFileTools;

public class K8sApiFileTools extends BaseFileTools implements K8sFileTools {

    private K8sApiFileTools() {
    }

    private static class K8sApiFileToolsHolder {
        private static final K8sApiFileTools HOLDER = new K8sApiFileTools();
    }

    public static K8sApiFileTools getInstance() {
        return K8sApiFileToolsHolder.HOLDER;
    }

}
