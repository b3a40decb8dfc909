package weaver.monitor.rule.common.util;

/**
 * The deployment kind, as the rule side asks it (see weaver.monitor.util.ContainerUtil).
 */
public final class ContainerUtil {

    public static boolean isContainerDeploy() {
        return weaver.monitor.util.ContainerUtil.isContainerDeploy();
    }

    private ContainerUtil() {
    }
}
