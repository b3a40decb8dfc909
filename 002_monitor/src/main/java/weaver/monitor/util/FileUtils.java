package weaver.monitor.util;

import java.io.File;
import java.io.IOException;

/**
 * File helpers of the monitor.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Copies a file or a whole directory from source to target.
     */
    public static void copy(String source, String target) throws IOException {
        File src = new File(source);
        File dest = new File(target);
        if (src.isDirectory()) {
            org.apache.commons.io.FileUtils.copyDirectory(src, dest);
        } else {
            org.apache.commons.io.FileUtils.copyFile(src, dest);
        }
    }
}
