package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;

/**
 * The packages of the system migrations.
 */
public class ZipFolderService {

    /** the folder of the migrations: uuidFile.txt (the current one), one folder per migration uuid */
    public static String MIGRATION_DIR = RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator + "migration";
}
