package hotswap;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the maker's hotswap library (not available): runs the upgrade hooks a package
 * brings in its hook folder. Here a hook is an executable script of the folder (its name without
 * extension is its "class"); they run in name order with the operation type as argument, those
 * named in skipHookClasses are left out, and the first that fails stops the run.
 */
public class HookUtil {

    public static void execute(String operationType, String hookPath, Set<String> skipHookClasses) throws HookExecutionException {
        File[] hooks = new File(hookPath).listFiles(File::isFile);
        if (hooks == null) {
            return;
        }
        Arrays.sort(hooks);
        for (File hook : hooks) {
            String hookClass = hook.getName().replaceAll("\\.[^.]*$", "");
            if (skipHookClasses != null && skipHookClasses.contains(hookClass)) {
                continue;
            }
            try {
                Process p = new ProcessBuilder("sh", hook.getAbsolutePath(), operationType == null ? "" : operationType)
                        .directory(hook.getParentFile()).redirectErrorStream(true).start();
                String out = new String(readAll(p), "UTF-8").trim();
                if (!p.waitFor(10, TimeUnit.MINUTES) || p.exitValue() != 0) {
                    throw new HookExecutionException(hookClass, "hook " + hookClass + " failed: " + out);
                }
            } catch (HookExecutionException e) {
                throw e;
            } catch (Exception e) {
                throw new HookExecutionException(hookClass, "hook " + hookClass + " failed: " + e.getMessage());
            }
        }
    }

    private static byte[] readAll(Process p) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = p.getInputStream().read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
