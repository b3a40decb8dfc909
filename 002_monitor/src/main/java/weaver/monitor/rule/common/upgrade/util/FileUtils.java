package weaver.monitor.rule.common.upgrade.util;

import java.io.File;

import cn.hutool.core.io.FileUtil;

/**
 * Directory operations of the upgrade.
 */
public class FileUtils {

    public void deleteDirectory(File dir) {
        FileUtil.del(dir);
    }
}
