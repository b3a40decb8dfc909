/*
 * Classifies an uploaded file name as tomcat, jdk, nacos or redis by case-insensitive substring
 * tests, checks that its extension is one accepted for upload, and maps the detected type to an
 * upload directory name; getRecommendedUploadDir relies on detectMiddlewareType for the type.
 */
package weaver.monitor.rule.common.ui.services.aroundService;

import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.util.StrUtil;

public class FileTypeDetector {


    public static String detectMiddlewareType(String fileName) {
        if (StrUtil.isBlank(fileName)) {
            return null;
        }
        // Tests run in order and the first hit wins, so "tomcat-java.tar" yields "tomcat" because
        // tomcat is checked before jdk.
        if (fileName.toLowerCase().contains("tomcat")) {
            return "tomcat";
        }
        if (fileName.toLowerCase().contains("jdk") ||
                fileName.toLowerCase().contains("java")) {
            return "jdk";
        }
        if (fileName.toLowerCase().contains("nacos") ||
                fileName.startsWith("nacos__")) {
            return "nacos";
        }
        if (fileName.toLowerCase().contains("redis") ||
                fileName.toLowerCase().startsWith("redis-") ||
                fileName.toLowerCase().startsWith("redis_")) {
            return "redis";
        }
        if ("tomcat.tar.gz".equals(fileName)) {
            return "tomcat";
        }
        if (fileName.matches("nacos__.*\\.tar")) {
            return "nacos";
        }
        if (fileName.toLowerCase().matches("redis.*\\.tar")) {
            return "redis";
        }

        return null;
    }


    public static boolean isAllowedFileType(String fileName) {
        String extension = FileNameUtil.extName(fileName);
        // The extension comparisons and the tar.gz suffix test are case-sensitive, so "a.TXT" and
        // "A.TAR.GZ" are rejected.
        return "txt".equals(extension) ||
                "tar".equals(extension) ||
                "gz".equals(extension) ||
                "zip".equals(extension) ||
                fileName.endsWith("tar.gz");
    }


    public static String getRecommendedUploadDir(String fileName) {
        String type = detectMiddlewareType(fileName);
        if ("tomcat".equals(type)) {
            return "tomcat-update";
        } else if ("jdk".equals(type)) {
            return "jdk-update";
        } else if ("nacos".equals(type)) {
            return "nacos-update";
        } else if ("redis".equals(type)) {
            return "redis-update";
        }
        // Blank or unrecognized names, for which detection returns null, land in "general-update".
        return "general-update";
    }
}
