package weaver.monitor.dbmanager.command;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.util.List;

import weaver.monitor.dbmanager.core.Command;
import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.dbmanager.core.DatabaseService;
import weaver.monitor.dbmanager.service.ServiceFactory;
import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.DBUtil;
import weaver.monitor.dbmanager.util.DateValidator;
import weaver.monitor.dbmanager.util.InputUtil;
import weaver.monitor.dbmanager.util.helper.EmonitorRuntimeHelper;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * <pre>
 * 从备份恢复数据库。
 * 
 * </pre>
 * 
 */

public class RestoreCommand implements Command {
    private Config config = Config.getInstance();
    private DatabaseService service = ServiceFactory.createService(config);

    @Override
    public void execute() throws Exception {
        // A null result means no subdirectory has a valid date name.
        File latestBackupDir = pickLatestBackupDir();
        if (latestBackupDir == null) {
            ConsoleOutput.println(AnsiUtil.error("没有备份文件可恢复"));
            return;
        }

        if (!InputUtil.getBoolInput("找到最新的备份日期为" + latestBackupDir.getName() + "，是否确认恢复？")) {
            ConsoleOutput.println(AnsiUtil.error("恢复操作已取消"));
            return;
        }

        // The platform is stopped before the H2 file is moved, so the file is no longer in use
        // when it is renamed.
        if (Config.getInstance().isUseH2()) {
            ConsoleOutput.println(AnsiUtil.info("正在检查运维平台进程是否停止..."));
            if (EmonitorRuntimeHelper.isRunning()) {
                if (!InputUtil
                        .getBoolInput(
                                AnsiUtil.warning("恢复数据库需要先停止运维平台服务，是否现在停止？"))) {
                    ConsoleOutput.println(AnsiUtil.info("恢复数据库操作已取消"));
                    return;
                }
                EmonitorRuntimeHelper.stopEmonitor();
            }
            File dbFile = new File(Config.getInstance().getEmonitorDbPath());
            if (dbFile.exists()) {
                // The suffix is ".bak" plus the yyyyMMddHHmmss timestamp (formatDateTime output
                // with ":", "-" and space removed), so each restore keeps its own copy; true
                // overwrites only if the same second repeats.
                FileUtil.move(dbFile,
                        new File(Config.getInstance().getEmonitorDbPath() + ".bak"
                                + DateUtil.formatDateTime(DateUtil.date()).replace(":", "")
                                        .replace("-", "").replace(" ", "")),
                        true);
            }
        }
        // Runs for both H2 and MySQL; for H2 the old file has already been moved aside.
        service.initDatabase();
        ConsoleOutput.println(AnsiUtil.info("开始恢复数据库..."));
        service.importDataByDir(latestBackupDir.getAbsolutePath());
        ConsoleOutput.println(AnsiUtil.info("数据库恢复完成,正在重新启动运维平台服务,请稍等..."));
        // Static connections are closed before the platform starts, because H2 accepts only one
        // connecting program.
        DBUtil.closeConnections();
        if (EmonitorRuntimeHelper.startEmonitor()) {
            ConsoleOutput.println(AnsiUtil.success("运维平台已启动，请使用admin/admin登录，登录后在右上角可重新设置密码"));
        }
    }

    @Override
    public String getName() {
        return "恢复数据库";
    }

    @Override
    public String getDescription() {
        return "从备份文件恢复数据库";
    }

    /**
     * 选择最新备份目录（目录名为有效日期）。
     */
    public static File pickLatestBackupDir() {
        List<File> backupDateDirs = CollectionUtil
                .newArrayList(new File(Config.getInstance().getEmonitorBackupPath())
                        .listFiles(file -> file.isDirectory()
                                && DateValidator.isValidDate(file.getName())));
        if (backupDateDirs.isEmpty()) {
            return null;
        }
        // Sorted newest first by parsed date, so index 0 is the latest; names failing
        // DateValidator were filtered out above.
        backupDateDirs
                .sort((o1, o2) -> DateUtil.parse(o2.getName()).compareTo(DateUtil.parse(o1.getName())));
        return backupDateDirs.get(0);
    }
}
