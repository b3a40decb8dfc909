package weaver.monitor.dbmanager.api;

import java.io.File;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.dbmanager.command.RestoreCommand;
import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.dbmanager.core.DatabaseService;
import weaver.monitor.dbmanager.service.ServiceFactory;

/**
 * <pre>
 * 面向外部框架的恢复入口，允许传入已有连接并做参数校验。
 *
 * </pre>
 *
 */
public class EmbeddedDbRestorer {

    /**
     * Checks arguments before the service is built, so a blank directory or null source fails with
     * IllegalArgumentException before any database work. Unlike the console command, this only
     * imports: no platform stop, file move or initDatabase.
     */
    public void restore(String backupDir, DataSource dataSource) throws Exception {
        validateArgs(backupDir, dataSource);
        DatabaseService service = ServiceFactory.createService(Config.getInstance(), dataSource);
        service.importDataByDir(backupDir);
    }

    public void restore(String backupDir, JdbcTemplate jdbcTemplate) throws Exception {
        // Checked here so a null template gives IllegalArgumentException rather than a
        // NullPointerException from getDataSource.
        if (jdbcTemplate == null || jdbcTemplate.getDataSource() == null) {
            throw new IllegalArgumentException("jdbcTemplate / DataSource 不能为空");
        }
        restore(backupDir, jdbcTemplate.getDataSource());
    }

    public void restoreLatest(DataSource dataSource) throws Exception {
        File latest = RestoreCommand.pickLatestBackupDir();
        // Throws instead of returning quietly when no directory with a valid date name exists.
        if (latest == null) {
            throw new IllegalStateException("没有备份文件可恢复");
        }
        restore(latest.getAbsolutePath(), dataSource);
    }

    public void restoreLatest(JdbcTemplate jdbcTemplate) throws Exception {
        if (jdbcTemplate == null || jdbcTemplate.getDataSource() == null) {
            throw new IllegalArgumentException("jdbcTemplate / DataSource 不能为空");
        }
        restoreLatest(jdbcTemplate.getDataSource());
    }

    private void validateArgs(String backupDir, DataSource dataSource) {
        if (backupDir == null || backupDir.trim().isEmpty()) {
            throw new IllegalArgumentException("backupDir 不能为空");
        }
        if (dataSource == null) {
            throw new IllegalArgumentException("dataSource 不能为空");
        }
    }
}
