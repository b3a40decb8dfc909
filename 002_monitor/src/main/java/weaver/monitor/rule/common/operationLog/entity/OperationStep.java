/*
 * Mutable bean for one step of an operation task. OperationStepManager.addOperationStep writes its
 * id, taskid, stepName, beginStepTime, inParam and remark, in that order, to the matching
 * OPERATION_STEP columns.
 */
package weaver.monitor.rule.common.operationLog.entity;

import java.sql.Timestamp;

public class OperationStep {

    /**
     * The insert passes this value as the row id, so the caller must set it before the step is
     * saved.
     */
    private String id;

    /**
     * 任务id
     */
    private String taskid;

    /**
     * 步骤名
     */
    private String stepName;

    /**
     * 开始执行时间
     */
    private Timestamp beginStepTime;

    /**
     * 输入参数
     */
    private String inParam;

    /**
     * 备注
     */
    private String remark;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTaskid() {
        return taskid;
    }

    public void setTaskid(String taskid) {
        this.taskid = taskid;
    }

    public String getStepName() {
        return stepName;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    /**
     * A java.sql.Timestamp, so JdbcTemplate can bind it to begin_step_time without conversion.
     */
    public Timestamp getBeginStepTime() {
        return beginStepTime;
    }

    public void setBeginStepTime(Timestamp beginStepTime) {
        this.beginStepTime = beginStepTime;
    }

    public String getInParam() {
        return inParam;
    }

    public void setInParam(String inParam) {
        this.inParam = inParam;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
