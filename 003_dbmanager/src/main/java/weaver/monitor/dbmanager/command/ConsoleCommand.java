/*
 * Menu command that opens the configured database's interactive command-line console through the
 * service, which it obtains from ServiceFactory when the command object is constructed.
 */
package weaver.monitor.dbmanager.command;

import weaver.monitor.dbmanager.core.Command;
import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.dbmanager.core.DatabaseService;
import weaver.monitor.dbmanager.service.ServiceFactory;

/**
 * <pre>
 * 打开数据库命令行控制台（H2 Shell 或 mysql 客户端）。
 *
 * </pre>
 *
 */
public class ConsoleCommand implements Command {
    private Config config = Config.getInstance();
    private DatabaseService service = ServiceFactory.createService(config);

    @Override
    public void execute() throws Exception {
        service.openDBConsole();
    }

    @Override
    public String getName() {
        return "数据库控制台";
    }

    @Override
    public String getDescription() {
        return "打开数据库命令行控制台";
    }
}
