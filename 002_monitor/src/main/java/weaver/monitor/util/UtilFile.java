package weaver.monitor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.apache.commons.io.FileUtils;

/**
 * File helpers of the monitor.
 */
public class UtilFile {

    private UtilFile() {
    }

    /**
     * The directory that holds the given path: "/opt/monitor/app" gives "/opt/monitor".
     */
    public static String subDirPath(String path) {
        return new File(path).getAbsoluteFile().getParent();
    }

    /**
     * Makes a file, or a directory with everything in it, readable, writable and executable.
     */
    public static void power(File file) {
        file.setReadable(true, false);
        file.setWritable(true, false);
        file.setExecutable(true, false);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                power(child);
            }
        }
    }

    /**
     * Copies a file through file channels, creating the target's directory. Errors are printed.
     */
    public static void copyFileUsingFileChannels(String source, String dest) {
        createDirs(new File(dest).getAbsoluteFile().getParent());
        try (FileChannel in = new FileInputStream(source).getChannel();
             FileChannel out = new FileOutputStream(dest).getChannel()) {
            out.transferFrom(in, 0, in.size());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies a file, creating the target's directory. Errors are printed.
     */
    public static void copyFile(String source, String dest) {
        try {
            FileUtils.copyFile(new File(source), new File(dest));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void createDirs(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Creates an empty file and its directory when the file does not exist yet.
     */
    public static void createFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            return;
        }
        createDirs(file.getAbsoluteFile().getParent());
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
