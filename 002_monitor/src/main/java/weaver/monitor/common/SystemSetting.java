/*
 * Keeps system switches in systemSetting.properties under the config folder, held in one shared
 * Properties loaded at class load. getProperty reads that cached copy, and getRealProperty reloads
 * the file and replaces the copy. setProperty changes the copy and then writes the key through
 * PropUtil.
 */
package weaver.monitor.common;

import java.io.File;
import java.util.Properties;

import weaver.monitor.util.PropUtil;

/**
 * 
 * @Description: 系统设置
 */
public class SystemSetting {

    /**
     * Fixed when the class loads; calling RuntimeUtil here runs its static setup first.
     */
    public static final String SETTING_FILE = RuntimeUtil.getMonitorAppConf() + File.separator + "systemSetting.properties";

    /**
     * 允许扫描入库
     */
    public static final String ALLOW_SCANNING_INTO_STORAGE = "allow-scanning-into-storage";
    public static final String ALLOW_SCANNING_INTO_INSTALL_STORAGE = "allow-scanning-into-install-storage";

    /**
     * 告警展示hostname
     */
    public static final String WARNING_SHOW_HOSTNAME = "warning-show-hostname";

    private static Properties setting = PropUtil.getProperties(new File(SETTING_FILE));

    public static String getProperty(String key) {
        return setting.getProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        return setting.getProperty(key) == null ? defaultValue : setting.getProperty(key);
    }

    public static String getRealProperty(String key) {
        // Replaces the shared field, so later plain getProperty calls see the reloaded values too.
        setting = PropUtil.getProperties(new File(SETTING_FILE));
        return setting.getProperty(key);
    }

    public static String getRealProperty(String key, String defaultValue) {
        setting = PropUtil.getProperties(new File(SETTING_FILE));
        return setting.getProperty(key) == null ? defaultValue : setting.getProperty(key);
    }

    public static void setProperty(String key, String value) {
        setting.put(key, value);
        PropUtil.writeProperties(SETTING_FILE, key, value);
    }



}
