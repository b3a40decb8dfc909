/*
 * Lists the kinds of monitor operation, each paired with the string that getType returns.
 * Dispose's string is lowercase "dispose", so its name and its type differ in case.
 */
package weaver.monitor.rule.common.operationLog.entity;

public enum OperationType {
    /** 启动监控 */
    Start("Start"),
    /** 重启监控 */
    Restart("Restart"),
    /** 停止监控 */
    Shutdown("Shutdown"),
    /** 监控配置修改 */
    Modified("Modified"),
    /** 拦截操作 */
    Intercept("Intercept"),
    /** 放行操作 */
    Dispose("dispose"),
    /** 升级操作 */
    Upgrade("Upgrade"),
    /** 未知操作 */
    Unknown("Unknown");
    private String type;


    OperationType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }
}
