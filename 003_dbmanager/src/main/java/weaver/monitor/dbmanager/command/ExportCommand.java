package weaver.monitor.dbmanager.command;

import cn.hutool.core.date.DateUtil;

import java.io.File;

import weaver.monitor.dbmanager.core.Command;
import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.dbmanager.core.DatabaseService;
import weaver.monitor.dbmanager.service.ServiceFactory;
import weaver.monitor.dbmanager.util.AnsiUtil;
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
        File dir = new File(config.getEmonitorBackupPath(), DateUtil.today());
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
