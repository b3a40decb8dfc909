package weaver.monitor.rule.common.operationLog.entity;

import java.sql.Timestamp;

import lombok.Data;

/**
 * One row of OPERATION_TASK: a multi-step operation, its current step and its result (an
 * OperationTaskResult code).
 */
@Data
public class OperationTask {
    private String taskId;
    private String taskName;
    private String taskType;
    private String ip;
    /**
     * The user who ran the task; TaskTask sets it from the authentication.
     */
    private String operater;
    private Timestamp beginTime;
    private String currentStepId;
    private String result;
    private String remark;
    private Timestamp endTime;
}
