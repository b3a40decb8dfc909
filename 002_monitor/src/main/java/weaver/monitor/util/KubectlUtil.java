/*
 * Runs kubectl processes against pods in the monitor's namespace, logging failures instead of
 * throwing.
 */
package weaver.monitor.util;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import weaver.monitor.k8s.BaseTools;
import weaver.monitor.log.Logger;

/**
 * kubectl helpers for container deployments.
 */
public class KubectlUtil {

    private static final Logger logger = Logger.getLogger(KubectlUtil.class);

    /**
     * Writes content to filePath inside the pod (in the monitor's namespace), creating its parent
     * directories there. Gives up after overTime milliseconds.
     */
    public static void writeFile(String content, String filePath, String podName, long overTime) {
        try {
            // The script gets filePath as $1 ("sh" fills $0), so the path is never spliced into
            // the command text; stderr is merged into stdout.
            Process p = new ProcessBuilder("kubectl", "exec", "-i", "-n", BaseTools.getNamespace(), podName, "--",
                    "sh", "-c", "mkdir -p \"$(dirname \"$1\")\" && cat > \"$1\"", "sh", filePath)
                    .redirectErrorStream(true).start();
            // Closing stdin gives cat its end of input; without this before waitFor, cat would
            // keep waiting.
            try (OutputStream out = p.getOutputStream()) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
            }
            // On timeout the process is killed; a timeout and a non-zero exit are only logged, so
            // callers see no difference from success.
            if (!p.waitFor(overTime, TimeUnit.MILLISECONDS)) {
                p.destroyForcibly();
                logger.error("kubectl write {} in pod {} timed out", filePath, podName);
            } else if (p.exitValue() != 0) {
                logger.error("kubectl write {} in pod {} failed, exit {}", filePath, podName, p.exitValue());
            }
        } catch (Exception e) {
            logger.error("kubectl write {} in pod {} failed", filePath, podName, e);
        }
    }
}
