package weaver.monitor.rule.common.upgrade.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import cn.hutool.core.io.FileUtil;

/**
 * Directory operations of the upgrade.
 */
public class FileUtils {

    public void deleteDirectory(File dir) {
        FileUtil.del(dir);
    }

    public static String readFileToString(File file, Charset charset) {
        return FileUtil.readString(file, charset);
    }

    /**
     * Writes the content to the file (replacing it), creating its parent directories.
     */
    public static void write(File file, String content, String charsetName) throws IOException {
        try {
            FileUtil.writeString(content, file, charsetName);
        } catch (cn.hutool.core.io.IORuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
