package weaver.monitor.rule.common.commondetect.util;

import weaver.monitor.util.PropUtil;

public class SharedUtility {

    /**
     * The setting key of the properties file path; null when the file or the key is missing.
     */
    public static String getSetting(String path, String key) {
        return PropUtil.getProperties(path, key);
    }
}
