/*
 * Copies a JDK directory out of priorPath into targetPath under jdkName, which defaults to "jdk".
 * Blank paths, a missing priorPath or a failed copy give null; success returns the target File. An
 * entry named jdkName is used first; otherwise hasJdkHome supplies candidates whose names start
 * with "jdk".
 */
package weaver.monitor.util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

public abstract class JdkCopyUtil {

    public static File copyJdk(String priorPath, String jdkName, String targetPath){
        if (!StringUtils.hasText(priorPath) || !StringUtils.hasText(targetPath)) {
            return null;
        }

        if (!StringUtils.hasText(jdkName)) {
            jdkName = "jdk";
        }

        File dir = new File(priorPath);
        if (!dir.exists()) {
            return null;
        }

        // With priorPath "/opt" and no jdkName, the candidate is "/opt/jdk", which is copied to
        // "<targetPath>/jdk".
        File file = new File(dir.getPath() + File.separator + jdkName);
        if (!file.exists()) {
            if (dir.isDirectory()) {
                List<String> list = hasJdkHome(dir);
                if (!ObjectUtils.isEmpty(list)) {
                    try {
                        // The first name from hasJdkHome is copied; File.list guarantees no order,
                        // so with several jdk* entries the choice is not fixed.
                        FileUtils.copy(dir.getPath() + File.separator + list.get(0), targetPath + File.separator + jdkName);
                        return new File(targetPath + File.separator + jdkName);
                    } catch (IOException e) {
                        return null;
                    }
                }
            }
            return null;
        } else {
            try {
                FileUtils.copy(file.getPath(), targetPath + File.separator + jdkName);
                return new File(targetPath + File.separator + jdkName);
            } catch (IOException e) {
                return null;
            }
        }
    }

    /**
     * Returns names, not paths, of entries in dir whose lowercased names start with "jdk", such as
     * "JDK17" or "jdk-11"; files and directories both match.
     */
    public static List<String> hasJdkHome(File dir) {
        if (ObjectUtils.isEmpty(dir)) {
            return null;
        }
        String[] list = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                name = name.toLowerCase();
                return name.startsWith("jdk");
            }
        });
        return Arrays.asList(list);
    }
}
