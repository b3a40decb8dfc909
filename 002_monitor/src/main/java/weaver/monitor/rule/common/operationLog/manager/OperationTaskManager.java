/*
 * Tracks operation tasks in OPERATION_TASK through their life. addOperationTask creates the row
 * with result set to the name of OperationTaskResult.IN_OPERATION. updateTaskCurrentStep moves
 * current_step_id forward as steps run, and updateFinishTask writes the final result and the end
 * time. count reports how many rows carry a task id, so a caller can check whether a task exists
 * before adding it. The three writers catch and log database errors and return false, while count
 * lets them reach the caller.
 */
package weaver.monitor.rule.common.operationLog.manager;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.constant.OperationTaskResult;
import weaver.monitor.rule.common.operationLog.entity.OperationTask;
import weaver.monitor.util.SpringContextUtil;

public class OperationTaskManager {

    private static final Logger logger = Logger.getLogger(OperationTaskManager.class);
    private JdbcTemplate jdbcTemplate;

    private OperationTaskManager() {
        this.jdbcTemplate =
                SpringContextUtil.getBean(JdbcTemplate.class);
    }

    public static OperationTaskManager getInstance() {
        return new OperationTaskManager();
    }

    /**
     * @methodDescription:根据任务ID查询是否存在任务
     * @param taskId
     * @return
     */
    public int count(String taskId) {
        String taskCountSql = "select count(*) from OPERATION_TASK where task_id=?";
        // count(*) always returns one row, so queryForObject yields a single number. A task id
        // with no rows gives 0, not an exception.
        int count = jdbcTemplate.queryForObject(taskCountSql, Integer.class,taskId);
        return count;
    }

    /**
     * @methodDescription:添加操作任务
     * @param operationTask
     * @return
     */
    public boolean addOperationTask(OperationTask operationTask) {
        boolean success = false;
        try {
            String sql = "insert into OPERATION_TASK(task_id,task_name,task_type," +
                    "ip,operater,begin_time,current_step_id,result,remark) values(?,?,?,?,?,?,?,?,?)";
            // The result column ignores operationTask.getResult() and starts at IN_OPERATION's
            // name. end_time is not part of this insert; updateFinishTask writes it when the task
            // ends.
            success = (jdbcTemplate.update(sql, operationTask.getTaskId(), operationTask.getTaskName(),
                    operationTask.getTaskType(), operationTask.getIp(), operationTask.getOperater(),
                    operationTask.getBeginTime(), operationTask.getCurrentStepId(),
                    OperationTaskResult.IN_OPERATION.getName(), operationTask.getRemark()) > 0) ? true : false;
        } catch (Exception e) {
            logger.error("Unexpected error occur at addOperationTask of OperationTaskManager , cause: ", e);
        }
        return success;
    }

    /**
     * @methodDescription:更新操作时的当前步骤
     * @param currentStepId
     * @param taskId
     * @return
     */
    public boolean updateTaskCurrentStep(String currentStepId, String taskId) {
        boolean success = false;
        try {
            String sql = "update OPERATION_TASK set current_step_id=?" +
                    "where task_id=?";
            // Returns false when no row has this task id, as well as on error, so the task must be
            // added before its steps are tracked.
            success = (jdbcTemplate.update(sql, currentStepId, taskId) > 0) ? true : false;
        } catch (Exception e) {
            logger.error("Unexpected error occur at updateTaskCurrentStep of OperationTaskManager , cause: ", e);
        }
        return success;
    }

    /**
     * @methodDescription:完成一个操作时记录
     * @param operationTask
     * @return
     */
    public boolean updateFinishTask(OperationTask operationTask) {
        boolean success = false;
        try {
            String sql = "update OPERATION_TASK set result=?,end_time=?" +
                    "where task_id=?";
            // Only result and end_time change, so current_step_id keeps the last step recorded.
            // The result is false if the task id matches no row.
            success = (jdbcTemplate.update(sql, operationTask.getResult(),
                    operationTask.getEndTime(), operationTask.getTaskId()) > 0) ? true : false;
        } catch (Exception e) {
            logger.error("Unexpected error occur at updateFinishTask of OperationTaskManager , cause: ", e);
        }
        return success;
    }
}
