/*
 * Menu command that exports every schema table to CSV files in a directory named after today's
 * date under the backup path. It refuses to run while H2 is in use and the platform is running.
 */
package weaver.monitor.dbmanager.command;

import cn.hutool.core.date.DateUtil;

import java.io.File;

import weaver.monitor.dbmanager.core.Command;
import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.dbmanager.core.DatabaseService;
import weaver.monitor.dbmanager.service.ServiceFactory;
import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.helper.EmonitorRuntimeHelper;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * <pre>
 * 把每张表导出为CSV，放在备份目录下以当天日期命名的目录中（恢复时取最新日期的目录）。
 *
 * </pre>
 *
 */
public class ExportCommand implements Command {
    private Config config = Config.getInstance();
    private DatabaseService service = ServiceFactory.createService(config);

    @Override
    public void execute() throws Exception {
        // H2只能由一个程序打开：运维平台运行时导出只会得到一个空的日期目录，恢复时会被当作最新备份
        if (config.isUseH2() && EmonitorRuntimeHelper.isRunning()) {
            ConsoleOutput.println(AnsiUtil.error("H2数据库只能一个程序连接，请先停止运维平台再导出"));
            return;
        }
        // DateUtil.today() gives yyyy-MM-dd, so a second export on the same day reuses that day's
        // directory.
        File dir = new File(config.getEmonitorBackupPath(), DateUtil.today());
        // mkdirs also creates the missing bak directory above the date directory.
        dir.mkdirs();
        service.exportData(dir.getAbsolutePath());
        ConsoleOutput.println(AnsiUtil.info("备份目录: " + dir.getAbsolutePath()));
    }

    @Override
    public String getName() {
        return "导出数据";
    }

    @Override
    public String getDescription() {
        return "把每张表导出为CSV文件到备份目录";
    }
}
