/*
 * Rewrites a file in place by literal text replacement, reading and writing the whole file as
 * UTF-8.
 */
package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;

public class NacosBakProperties {

    /**
     * Replaces every occurrence of target in the file by replacement.
     *
     * @return whether the file held target and was written
     */
    public static boolean replaceFileStr(String filePath, String target, String replacement) {
        File file = new File(filePath);
        // A missing path, a directory or a null replacement returns false, and the file is not
        // touched.
        if (!file.isFile() || replacement == null) {
            return false;
        }
        try {
            String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // String.replace is literal rather than regex, so dots and other special characters in
            // target need no escaping.
            if (!content.contains(target)) {
                return false;
            }
            // Overwrites the whole file. An IOException from the read or the write is logged and
            // reported as false.
            Files.write(file.toPath(), content.replace(target, replacement).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            SystemMigrationLogger.info("替换" + filePath + "失败: " + e);
            return false;
        }
    }
}
