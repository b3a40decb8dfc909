/*
 * Writes one OperationLog row to the operationLog table through the JdbcTemplate bean looked up
 * from the Spring context. getInstance builds a new manager, and so makes a new bean lookup, on
 * every call. addOperationLog binds the entity's fields to the insert and reports the outcome as a
 * boolean, logging any exception and not rethrowing it.
 */
package weaver.monitor.rule.common.operationLog.manager;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.operationLog.entity.OperationLog;
import weaver.monitor.util.SpringContextUtil;

public class OperationLogManager {

    private static final Logger logger = Logger.getLogger(OperationLogManager.class);
    private JdbcTemplate jdbcTemplate;

    private OperationLogManager() {
        this.jdbcTemplate =
                SpringContextUtil.getBean(JdbcTemplate.class);
    }

    public static OperationLogManager getInstance() {
        return new OperationLogManager();
    }

    /**
     * @methodDescription:添加操作日志
     * @param operationLog
     * @return
     */
    public boolean addOperationLog(OperationLog operationLog) {
        // Stays false when the insert throws or affects no rows, so a caller cannot tell a
        // database error from a row that was not written.
        boolean success = false;
        try {
            String sql = "insert into operationLog(operation_type,ip,operation_name," +
                    "operation_detail,introduce,handler,operation_time,log_time)values(?,?,?,?,?,?,?,?)";
            // The argument order must match the column list above: type, ip, name, detail,
            // introduce, handler, operation time, then log time.
            success = (jdbcTemplate.update(sql, operationLog.getOperationType(), operationLog.getIp(),
                    operationLog.getOperationName(), operationLog.getOperationDetail(),
                    operationLog.getIntroduce(), operationLog.getHandler(),
                    operationLog.getOperationTime(), operationLog.getLogTime()) > 0) ? true : false;
        } catch (Exception e) {
            logger.error("Unexpected error occur at addOperationLog of OperationLogManager , cause: ", e);
        }
        return success;
    }
}
