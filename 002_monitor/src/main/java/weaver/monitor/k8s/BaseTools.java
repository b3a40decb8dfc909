package weaver.monitor.k8s;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;

/**
 * Shared base of the Kubernetes tools. The namespace the monitor works in is kept in
 * systemSetting.properties under env.container.namespace (the key ExecSessionPoolManager reads).
 */
public class BaseTools {

    public static final Logger logger = Logger.getLogger(BaseTools.class);

    private static final String NAMESPACE_KEY = "env.container.namespace";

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
}
