package weaver.monitor.security;

import java.security.Permission;

/**
 * Installed by InitEnv at start. Every permission is granted, so the server runs as without a
 * security manager; the one thing refused is System.exit called from plug-in code (classes loaded
 * by a rule's own class loader, a child of the monitor's), which would otherwise stop the whole
 * monitor. The monitor's own exit (SafeShutDown) and the container's are allowed.
 */
public class MySecurityManager extends SecurityManager {

    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
    }

    @Override
    public void checkExit(int status) {
        ClassLoader own = MySecurityManager.class.getClassLoader();
        for (Class<?> c : getClassContext()) {
            // reflection accessors the JDK generates live in their own child loaders
            if (c.getName().startsWith("jdk.internal.reflect.")) {
                continue;
            }
            if (isChildOf(c.getClassLoader(), own)) {
                throw new SecurityException("System.exit(" + status + ") from " + c.getName() + " is not allowed");
            }
        }
    }

    /**
     * True when own is a parent (at any depth) of loader.
     */
    private static boolean isChildOf(ClassLoader loader, ClassLoader own) {
        for (ClassLoader l = loader == null ? null : loader.getParent(); l != null; l = l.getParent()) {
            if (l == own) {
                return true;
            }
        }
        return false;
    }
}
