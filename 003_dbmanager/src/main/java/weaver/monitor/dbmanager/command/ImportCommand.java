/*
 * Menu command that asks for one CSV file path and whether to empty the target table first, then
 * hands both to the service, which takes the table name from the file name.
 */
package weaver.monitor.dbmanager.command;

import weaver.monitor.dbmanager.core.Command;
import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.dbmanager.core.DatabaseService;
import weaver.monitor.dbmanager.service.ServiceFactory;
import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.InputUtil;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * <pre>
 * 导入单个CSV文件（文件名为表名，如 machine_info.csv）。
 *
 * </pre>
 *
 */
public class ImportCommand implements Command {
    private Config config = Config.getInstance();
    private DatabaseService service = ServiceFactory.createService(config);

    @Override
    public void execute() throws Exception {
        String path = InputUtil.getInput("请输入CSV文件路径: ");
        // A null or empty path cancels before the truncate question, so no table is touched.
        if (path == null || path.isEmpty()) {
            ConsoleOutput.println(AnsiUtil.error("导入操作已取消"));
            return;
        }
        boolean truncate = InputUtil.getBoolInput("导入前是否清空该表？");
        service.importDataByFile(path, truncate);
    }

    @Override
    public String getName() {
        return "导入CSV文件";
    }

    @Override
    public String getDescription() {
        return "把一个CSV文件导入到同名的表";
    }
}
