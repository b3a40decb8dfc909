/*
 * Wraps one operation step as a Callable so its insert can run on an executor, and returns the
 * step manager's insert result as the task's Boolean value.
 */
package weaver.monitor.rule.common.operationLog.task;

import java.util.concurrent.Callable;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.operationLog.entity.OperationStep;
import weaver.monitor.rule.common.operationLog.manager.OperationStepManager;
import weaver.monitor.util.SpringContextUtil;

/**
 * 插入StepTask
 */
public class StepTask implements Callable<Boolean> {
    /**
     * Resolved from the Spring context when the task is built, so the context must already be
     * started.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    /**
     * 任务对应的详细步骤对象
     */
    private OperationStep operationStep;

    public StepTask(OperationStep operationStep){
        this.operationStep = operationStep;
    }

    @Override
    public Boolean call() throws Exception {
        // 执行插入步骤的任务
        return OperationStepManager.getInstance().addOperationStep(operationStep);
    }

}
