package weaver.monitor.rule.common.upgrade.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers of the upgrade.
 */
public class UpFileUtil {

    /**
     * Creates the file and its missing parent directories.
     */
    public static boolean createNewFile(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create directory " + parent);
        }
        return file.createNewFile();
    }

    /**
     * Copies source over target (kept attributes), creating the target's parent directories.
     */
    public static void copyFile(File source, File target) throws IOException {
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create directory " + parent);
        }
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    /**
     * The path with forward slashes and without doubled ones ("" for null).
     */
    public static String formatLinuxPath(Object path) {
        if (path == null) {
            return "";
        }
        return String.valueOf(path).replace('\\', '/').replaceAll("/{2,}", "/");
    }
}
