/*
 * Chooses, from the container.kubernetes.tools setting, which implementation backs cluster
 * operations and pod file operations. It exposes the chosen singletons as shared constants used by
 * callers such as BaseFileTools.
 */
package weaver.monitor.k8s;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.k8s.api.K8sApiFileTools;
import weaver.monitor.k8s.api.K8sApiTools;
import weaver.monitor.k8s.common.ToolsName;
import weaver.monitor.k8s.kubectl.KubectlFileTools;
import weaver.monitor.k8s.kubectl.KubectlTools;

public class K8s {

    /**
     * Both constants are resolved once, when the class is initialized, so a later change of the
     * setting does not swap these instances.
     */
    public static final KubernetesTools K8S_COMMON_TOOLS = K8s.tools();

    public static final K8sFileTools K8S_FILE_TOOLS = K8s.fileTools() ;

    public static boolean isKubectl() {
        String toolsName = SystemSetting.getProperty("container.kubernetes.tools", ToolsName.API.name()) ;
        // The match ignores case, and any value other than kubectl selects the API tools,
        // including the default.
        return StringUtils.equalsIgnoreCase(toolsName, ToolsName.KUBECTL.name()) ;
    }

    public static boolean isApi() {
        return ! isKubectl();
    }

    private static KubernetesTools tools() {
        if ( isKubectl() ) {
            return KubectlTools.getInstance();
        }
        else {
            return K8sApiTools.getInstance() ;
        }
    }

    private static K8sFileTools fileTools() {
        if ( isKubectl() ) {
            return KubectlFileTools.getInstance();
        }
        else {
            return K8sApiFileTools.getInstance() ;
        }
    }

}
