/*
 * Stores the steps of operation tasks in OPERATION_STEP and finds the installing step of a task.
 * addOperationStep inserts a step with its caller-supplied id and reports success as a boolean,
 * logging any database error. queryInstallStepIdByTaskId looks for a row of the task whose
 * in_param equals the literal '<-step->' and whose step_name contains '$installing', and returns
 * that row's id.
 */
package weaver.monitor.rule.common.operationLog.manager;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.operationLog.entity.OperationStep;
import weaver.monitor.util.SpringContextUtil;

public class OperationStepManager {

    private static final Logger logger = Logger.getLogger(OperationStepManager.class);
    private JdbcTemplate jdbcTemplate;

    private OperationStepManager() {
        this.jdbcTemplate =
                SpringContextUtil.getBean(JdbcTemplate.class);
    }

    public static OperationStepManager getInstance() {
        return new OperationStepManager();
    }

    /**
     * @methodDescription:添加日志步骤
     * @param operationStep
     * @return
     */
    public boolean addOperationStep(OperationStep operationStep) {
        boolean success = false;
        try {
            String sql = "insert into OPERATION_STEP(id,task_id,step_name,begin_step_time,in_param,remark) values(?,?,?,?,?,?)";
            // Binds id, task id, name, begin time, input parameter and remark in the column order
            // of the insert. The result is false on error or when no row is written.
            success = (jdbcTemplate.update(sql, operationStep.getId(), operationStep.getTaskid(),
                    operationStep.getStepName(), operationStep.getBeginStepTime(),
                    operationStep.getInParam(), operationStep.getRemark()) > 0) ? true : false;
        } catch (Exception e) {
            logger.error("Unexpected error occur at addOperationStep of OperationStepManager , cause: ", e);
        }
        return success;
    }

    /**
     * 通过taskid查安装STEPID
     * @param taskId
     * @return
     */
    public String queryInstallStepIdByTaskId(String taskId) {

        // The % wildcards let '$installing' appear anywhere in step_name. In LIKE only % and _ are
        // special, so the $ matches itself.
        String sql = "select * from operation_step where in_param = '<-step->' and  step_name like '%$installing%' and task_id=?";
        // Unlike addOperationStep, this method does not catch database errors, so they reach the
        // caller.
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList(sql, taskId);
        if (ObjectUtils.isNotEmpty(mapList)) {
            // When several rows match, the first returned is used; the query has no ORDER BY, so
            // the database decides which. The cast expects the id column to come back as a String.
            return (String) mapList.get(0).get("id");
        } else {
            return null;
        }
    }
}
