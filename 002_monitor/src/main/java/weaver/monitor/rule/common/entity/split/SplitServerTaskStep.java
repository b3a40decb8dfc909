/*
 * Holds one row of the split_server_task_step table as a MyBatis-Plus entity. A row records a
 * named step with its operation under a main task, optional upgrade, install and data-sync task
 * ids, timestamps, params and success and enable flags. Callers pick one of four constructors,
 * which differ in which fields they fill, and adjust the rest through setters. toString renders
 * the step as a JSON-like string. The class declares no no-argument constructor.
 */
package weaver.monitor.rule.common.entity.split;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Getter;

import java.util.Date;

/**
 * (SplitServerTaskStep)实体类
 */
@TableName("split_server_task_step")
public class SplitServerTaskStep {
    /**
     * 主键ID
     */
    private String id;
    /**
     * 名称
     */
    private String stepName;
    /**
     * Set only through the constructors that take it or through setOperation, and toString leaves
     * it out.
     */
    private String operation;
    /**
     * 主任务ID
     */
    @Getter
    private String taskId;
    /**
     * 升级任务ID
     */
    private String upgradeTaskId;
    /**
     * 安装任务ID
     */
    private String installTaskId;
    /**
     * 数据迁移任务ID
     */
    private String syncDataTaskId;
    /**
     * 创建时间
     */
    private Date createTime;
    /**
     * 更新时间
     */
    private Date modifyTime;
    /**
     * 参数
     */
    private String params;
    /**
     * 是否执行成功
     */
    private Integer success;
    /**
     * 启用标记
     */
    private Integer enable;

    /**
     * 步骤保存  taskId
     */
    public SplitServerTaskStep(String taskId) {
        // Fills only taskId and leaves every other field null. That includes success and enable,
        // which are Integer and so do not default to 0.
        this.taskId = taskId;
    }

    /**
     * Builds a step that carries params but no upgrade, install or sync task ids. id, timestamps,
     * success and enable stay null.
     */
    public SplitServerTaskStep(String stepName, String operation, String taskId, String params) {
        this.stepName = stepName;
        this.operation = operation;
        this.taskId = taskId;
        this.params = params;
    }

    /**
     * Builds a step linked to sub-task ids and leaves params, id, timestamps, success and enable
     * null.
     */
    public SplitServerTaskStep(String stepName, String operation, String taskId, String upgradeTaskId, String installTaskId, String syncDataTaskId) {
        this.stepName = stepName;
        this.operation = operation;
        this.taskId = taskId;
        this.upgradeTaskId = upgradeTaskId;
        this.installTaskId = installTaskId;
        this.syncDataTaskId = syncDataTaskId;
    }

    /**
     * Fills every field. The arguments follow field declaration order, so operation comes second
     * and taskId fourth.
     */
    public SplitServerTaskStep(String id, String stepName, String operation, String taskId, String upgradeTaskId, String installTaskId, String syncDataTaskId, Date createTime, Date modifyTime, String params, Integer success, Integer enable) {
        this.id = id;
        this.stepName = stepName;
        this.operation = operation;
        this.taskId = taskId;
        this.upgradeTaskId = upgradeTaskId;
        this.installTaskId = installTaskId;
        this.syncDataTaskId = syncDataTaskId;
        this.createTime = createTime;
        this.modifyTime = modifyTime;
        this.params = params;
        this.success = success;
        this.enable = enable;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStepName() {
        return stepName;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getUpgradeTaskId() {
        return upgradeTaskId;
    }

    public void setUpgradeTaskId(String upgradeTaskId) {
        this.upgradeTaskId = upgradeTaskId;
    }

    public String getInstallTaskId() {
        return installTaskId;
    }

    public void setInstallTaskId(String installTaskId) {
        this.installTaskId = installTaskId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    /**
     * Returns null unless the full constructor or setEnable assigned it, since no other
     * constructor sets it.
     */
    public Integer getEnable() {
        return enable;
    }

    public void setEnable(Integer enable) {
        this.enable = enable;
    }

    public String getSyncDataTaskId() {
        return syncDataTaskId;
    }

    public void setSyncDataTaskId(String syncDataTaskId) {
        this.syncDataTaskId = syncDataTaskId;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    /**
     * Like enable, this is null unless the full constructor or setSuccess filled it.
     */
    public Integer getSuccess() {
        return success;
    }

    public void setSuccess(Integer success) {
        this.success = success;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    @Override
    public String toString() {
        // Wraps the fields in an outer "SplitServerTaskStep" key. String and Date fields go inside
        // quotes, so a null prints as "null" and dates use Date's own toString text. success and
        // enable print bare: 1 gives "success":1 and null gives "success":null.
        return "{" +
                "\"SplitServerTaskStep\":" +
                "{" +
                "\"id\":\"" + id + '"' +
                ",\"stepName\":\"" + stepName + '"' +
                ",\"taskId\":\"" + taskId + '"' +
                ",\"upgradeTaskId\":\"" + upgradeTaskId + '"' +
                ",\"installTaskId\":\"" + installTaskId + '"' +
                ",\"syncDataTaskId\":\"" + syncDataTaskId + '"' +
                ",\"createTime\":\"" + createTime + '"' +
                ",\"modifyTime\":\"" + modifyTime + '"' +
                ",\"params\":\"" + params + '"' +
                ",\"success\":" + success +
                ",\"enable\":" + enable +
                "}" +
                "}";
    }
}
