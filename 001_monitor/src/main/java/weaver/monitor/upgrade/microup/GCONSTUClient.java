package weaver.monitor.upgrade.microup;

import java.io.File;

/**
 * The upgrade's directories, all under the monitor's home: the upgrade files directory
 * (upgradeFilePath, i.e. webapp.root/upgrade) holds the uploaded and the history packages, the
 * unzipped packages, the backups, the scripts being run and the manifests. Each directory path ends with "/".
 */
public class GCONSTUClient {

    /** the monitor's home (the parent of webapp.root) */
    public static String emonitorRootPath = dir(new File(System.getProperty("webapp.root", "app")).getAbsoluteFile().getParentFile());
    static String upgradeRoot = dir(new File(System.getProperty("upgradeFilePath", emonitorRootPath + "app/upgrade")));

    /** where uploads arrive */
    public static String uploadPackage_master = upgradeRoot + "uploadPackage/";
    /** the packages the monitor holds */
    public static String historyPackage_master = upgradeRoot + "historyPackage/";
    /** the packages unzipped: ecology_<pgCode>/ */
    public static String unzipVersionTempPath = upgradeRoot + "unzipVersionTemp/";
    /** the backups of the replaced files and of the database */
    public static String bakRecordPath = upgradeRoot + "bakRecord/";
    /** the scripts of the package being run */
    public static String sqlExecuteRootPath = upgradeRoot + "sqlExecute/";
    /** the manifests (changed tables, servers) for download */
    public static String upManifestPath = upgradeRoot + "upManifest/";
    /** the maintenance notice and mode (a properties file: maintenanceContent, maintenanceEnable, configId, ...) */
    public static String upgradeMaintenanceNoticePath = upgradeRoot + "maintenanceNotice/maintenanceNotice.properties";
    /** the all-in-one tools */
    public static String allinoneToolsPath = emonitorRootPath + "allinoneTools/";
    /** the monitor's own packages */
    public static String emonitorPackagePath = emonitorRootPath + "package/";

    private static String dir(File f) {
        String p = f.getAbsolutePath().replace('\\', '/');
        return p.endsWith("/") ? p : p + "/";
    }
}
