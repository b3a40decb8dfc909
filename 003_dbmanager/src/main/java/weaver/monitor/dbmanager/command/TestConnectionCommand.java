/*
 * Menu command that runs the service's connection test and prints, in colour, either success or
 * the exception message.
 */
package weaver.monitor.dbmanager.command;

import weaver.monitor.dbmanager.core.Command;
import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.dbmanager.core.DatabaseService;
import weaver.monitor.dbmanager.service.ServiceFactory;
import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * <pre>
 * 测试数据库连接。
 *
 * </pre>
 *
 */
public class TestConnectionCommand implements Command {
    private Config config = Config.getInstance();
    private DatabaseService service = ServiceFactory.createService(config);

    @Override
    public void execute() {
        // Failures are caught here instead of passed to the menu, so the menu's generic failure
        // line never appears for this command. The returned boolean is ignored, so only an
        // exception counts as failure.
        try {
            service.testConnection();
            ConsoleOutput.println(AnsiUtil.success(service.getServiceName() + " 连接成功"));
        } catch (Exception e) {
            ConsoleOutput.println(AnsiUtil.error(service.getServiceName() + " 连接失败: " + e.getMessage()));
        }
    }

    @Override
    public String getName() {
        return "测试连接";
    }

    @Override
    public String getDescription() {
        return "测试运维平台数据库能否连接";
    }
}
