package weaver.monitor.rule.common.middleware;

import weaver.monitor.rule.common.util.XcShellUtils;

/**
 * What the middleware installs and upgrades need to know of a machine.
 */
public class MiddlewareContext {

    /**
     * Whether the machine ip is an ARM machine (uname -m on it answers aarch64 or arm64).
     */
    public static boolean isArm(String ip) {
        String machine = XcShellUtils.doLinuxShellRemote(ip, "uname -m");
        return machine != null && (machine.contains("aarch64") || machine.contains("arm64"));
    }
}
