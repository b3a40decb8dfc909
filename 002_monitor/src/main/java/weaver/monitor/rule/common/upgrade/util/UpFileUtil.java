package weaver.monitor.rule.common.upgrade.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import cn.hutool.core.io.FileUtil;

/**
 * File helpers of the upgrade: moves, deletions, copies, paths.
 */
public class UpFileUtil {

    /**
     * Moves a file into a directory (created when createDestDir), replacing a file of that name.
     */
    public static void moveFileToDirectory(File file, File destDir, boolean createDestDir) throws IOException {
        moveToDirectory(file, destDir, createDestDir);
    }

    /**
     * Moves a directory into another (created when createDestDir), replacing one of that name.
     */
    public static void moveDirectoryToDirectory(File dir, File destDir, boolean createDestDir) throws IOException {
        moveToDirectory(dir, destDir, createDestDir);
    }

    private static void moveToDirectory(File src, File destDir, boolean createDestDir) throws IOException {
        if (!src.exists()) {
            throw new IOException(src + " 不存在");
        }
        if (!destDir.isDirectory()) {
            if (!createDestDir || !destDir.mkdirs()) {
                throw new IOException("目标目录 " + destDir + " 不存在");
            }
        }
        File dest = new File(destDir, src.getName());
        if (dest.exists()) {
            FileUtil.del(dest);
        }
        FileUtil.move(src, dest, true);
    }

    /**
     * Deletes a file or directory with all it holds; with deleteSelf false only its content.
     */
    public static void deleteFileWithForce(String path, boolean deleteSelf) {
        File f = new File(path);
        if (deleteSelf) {
            FileUtil.del(f);
        } else {
            FileUtil.clean(f);
        }
    }

    /**
     * Creates the file and its missing parent directories.
     */
    /**
     * The paths of the files under dir (searched recursively) whose names start with namePrefix, sorted; empty
     * when dir does not exist.
     */
    public static java.util.List<String> getAllFilePath(String dir, String namePrefix) {
        java.util.List<String> paths = new java.util.ArrayList<>();
        File root = new File(dir);
        if (!root.isDirectory()) {
            return paths;
        }
        for (File f : FileUtil.loopFiles(root, file -> file.getName().startsWith(namePrefix))) {
            paths.add(f.getAbsolutePath());
        }
        java.util.Collections.sort(paths);
        return paths;
    }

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
