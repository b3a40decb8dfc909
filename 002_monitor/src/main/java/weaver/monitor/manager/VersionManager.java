/*
 * Reads the monitor version and patch version from two properties files in the app conf directory,
 * writes version and update time back, and records version events in the MONITOR_VERSION table.
 * The files are loaded when the class initialises and reloaded on every getVersionNow and
 * getPatchVersion call, so both return current file contents. setMonitorVersion reuses the shared
 * static File fields set by the latest load.
 */
package weaver.monitor.manager;

import java.io.File;
import java.util.Properties;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

public class VersionManager {
    /**
     * Fetched during class initialisation, so the Spring context must exist before this class is
     * first touched.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private static class VersionManagerHolder{
        private final static VersionManager VERSION_MANAGER = new VersionManager();
    }
    public static VersionManager getInstance(){
        return VersionManagerHolder.VERSION_MANAGER;
    }

    public static Properties monitorVersion = null;
    public static Properties monitorPatchVersion =null;
    public static File monitorPatchVersionProp;
    public static File monitorVersionProp;


    public final static String MONITOR_VERSION_FIlE_NAME = "monitorVersion.properties";
    public final static String MONITOR_PATCH_VERSION_FIlE_NAME = "monitorPatchVersion.properties";
    public final static String MONITOR_VERSION_VERSION = "version";
    public final static String MONITOR_VERSION_UPDATE_TIME = "updateTime";
    public final static String MONITOR_PATCH_VERSION = "patchVersion";
    static
    {
        getProp();
    }

    /**
     * Load failures are only printed; any field not yet assigned in this call keeps its earlier
     * value, which is null if the very first load fails.
     */
    static private void getProp(){
        try
        {
            monitorVersionProp = new File(RuntimeUtil.getMonitorAppConf() + File.separator + MONITOR_VERSION_FIlE_NAME);
            monitorVersion = PropUtil.getProperties(monitorVersionProp);
            monitorPatchVersionProp = new File(RuntimeUtil.getMonitorAppConf() + File.separator + MONITOR_PATCH_VERSION_FIlE_NAME);
            monitorPatchVersion = PropUtil.getProperties(monitorPatchVersionProp);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public String getVersionNow()
    {
        getProp();
        return monitorVersion.getProperty(MONITOR_VERSION_VERSION);
    }

    public String getPatchVersion()
    {
        getProp();
        return monitorPatchVersion.getProperty(MONITOR_PATCH_VERSION);
    }
    //修改版本号
    public void setMonitorVersion(String upVersion, String updateTime) {
        try {
            PropUtil.writeProperties(monitorVersionProp.getAbsolutePath(), MONITOR_VERSION_VERSION, upVersion);
            PropUtil.writeProperties(monitorVersionProp.getAbsolutePath(), MONITOR_VERSION_UPDATE_TIME, updateTime);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to write " + MONITOR_VERSION_FIlE_NAME, e);
        }
    }

    public boolean addVersionData(String ip, String version, String updateTime, String updateDesc, String status) {
        try {
            // Returns true only when the insert reports at least one row; any exception is printed
            // and yields false.
            int i = jdbcTemplate.update("insert into MONITOR_VERSION(ip,version,updateTime,updateDesc,status) values(?,?,?,?,?)", new Object[]{ip, version, updateTime, updateDesc, status});
            if (i <= 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
