/*
 * Removes, when present, a leftover script directory inside the web app root.
 */
package weaver.monitor.util;

import cn.hutool.core.io.FileUtil;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;

/**
 * Removes what older versions left behind on upgrade.
 */
public class DirtyFileUtils {

    private static final Logger logger = Logger.getLogger(DirtyFileUtils.class);

    /**
     * 清理旧升级脚本生成路径（旧版本在 cmd/nginx 下生成的脚本）；目录不存在时什么也不做
     */
    public static void clearDirtyDir() {
        // The path is <web app root>/cmd/nginx, built with the platform separator.
        File dir = new File(RuntimeUtil.getWebAppRootPath() + File.separator + "cmd" + File.separator + "nginx");
        if (dir.exists()) {
            // FileUtil.del removes the directory recursively; its boolean result is logged.
            logger.info("清理旧升级脚本目录:{} 结果:{}", dir.getAbsolutePath(), FileUtil.del(dir));
        }
    }
}
