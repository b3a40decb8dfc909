package weaver.monitor.rule.common.upgrade.util;

import java.io.File;
import java.io.IOException;

import cn.hutool.core.io.FileUtil;

/**
 * File moves and deletions of the upgrade.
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
}
