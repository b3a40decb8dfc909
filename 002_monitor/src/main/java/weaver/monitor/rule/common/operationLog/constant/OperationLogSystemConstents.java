/*
 * String constants for operation log entries the system writes on its own: the operation type, the
 * handler name, and name and detail pairs for automatic Nacos configuration restore and for log
 * clearing triggered by an alarm.
 */
package weaver.monitor.rule.common.operationLog.constant;

public class OperationLogSystemConstents {
    /**
     * 系统操作记录
     */
    public static final String OPERATION_TYPE_SYSTEM_OPERATION = "system_operation";
    /**
     * 系统操作人：系统
     */
    public static final String SYSTEM_HANDLER = "system";
    /**
     * 系统自动恢复nacos配置
     */
    public static final String AUTO_RESTORE_NACOS_CONFIG = "autoRestoreNACOSConfig";
    public static final String AUTO_RESTORE_NACOS_CONFIG_DETAIL = "系统自动恢复nacos配置";

    public static final String AUTO_CLEAR_LOG = "autoClearLog";
    public static final String AUTO_CLEAR_LOG_DETAIL = "告警触发清理日志";

}
