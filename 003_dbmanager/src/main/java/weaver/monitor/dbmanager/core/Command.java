/*
 * One menu entry: its label, its description and the action run when it is chosen.
 */
package weaver.monitor.dbmanager.core;

/**
 * <pre>
 * 菜单中的一条命令。
 *
 * </pre>
 *
 */
public interface Command {
    void execute() throws Exception;

    String getName();

    String getDescription();
}
