/*
 * Runs the tool as a numbered console menu. It builds the configured service and creates the
 * platform's tables when some are missing, then loops: it reads a number and runs the matching
 * command until 0 or a null answer. Each command builds its own service from the shared Config
 * singleton. DBUtil.closeConnections runs after initialisation and after every command, so no
 * connection stays open between choices.
 */
package weaver.monitor.dbmanager;

import java.util.Arrays;
import java.util.List;

import weaver.monitor.dbmanager.command.ConsoleCommand;
import weaver.monitor.dbmanager.command.ExportCommand;
import weaver.monitor.dbmanager.command.ImportCommand;
import weaver.monitor.dbmanager.command.RestoreCommand;
import weaver.monitor.dbmanager.command.TestConnectionCommand;
import weaver.monitor.dbmanager.core.Command;
import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.dbmanager.core.DatabaseService;
import weaver.monitor.dbmanager.service.ServiceFactory;
import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.DBUtil;
import weaver.monitor.dbmanager.util.InputUtil;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * <pre>
 * 运维平台数据库管理工具：命令菜单。
 * 运维平台主目录取自系统属性monitor.home（未设置时为当前目录）。
 * 库还没有建表时先按运维平台的建表脚本建表。每条命令执行完都关闭数据库连接，H2库不会被本工具一直占用。
 * </pre>
 *
 */
public class DbManager {

    public static void main(String[] args) {
        Config config = Config.getInstance();
        DatabaseService service = ServiceFactory.createService(config);
        ConsoleOutput.println(AnsiUtil.blue("运维平台数据库管理工具  主目录: " + config.getEmonitorHome()
                + "  数据库: " + service.getServiceName()));
        try {
            // A failed initialisation is only printed and the menu still opens, so the connection
            // test and the console stay reachable.
            if (service.isNeedInitDatabase()) {
                service.initDatabase();
            }
        } catch (Exception e) {
            ConsoleOutput.println(AnsiUtil.error("数据库初始化失败: " + e.getMessage()));
        } finally {
            DBUtil.closeConnections();
        }
        List<Command> commands = Arrays.asList(new ExportCommand(), new ImportCommand(), new RestoreCommand(),
                new TestConnectionCommand(), new ConsoleCommand());
        while (true) {
            ConsoleOutput.println("");
            for (int i = 0; i < commands.size(); i++) {
                ConsoleOutput.println((i + 1) + ". " + commands.get(i).getName() + " - " + commands.get(i).getDescription());
            }
            ConsoleOutput.println("0. 退出");
            String choice = InputUtil.getInput("请选择: ");
            // A null answer ends the loop just like 0.
            if (choice == null || "0".equals(choice)) {
                break;
            }
            Command command;
            try {
                // Choice "2" picks index 1, the import command. A non-number throws
                // NumberFormatException and "9" throws IndexOutOfBoundsException; both are caught
                // as RuntimeException below.
                command = commands.get(Integer.parseInt(choice) - 1);
            } catch (RuntimeException e) {
                ConsoleOutput.println(AnsiUtil.error("无效的选择: " + choice));
                continue;
            }
            try {
                command.execute();
            } catch (Exception e) {
                ConsoleOutput.println(AnsiUtil.error(command.getName() + "失败: " + e.getMessage()));
            } finally {
                DBUtil.closeConnections();
            }
        }
        DBUtil.closeConnections();
    }
}
