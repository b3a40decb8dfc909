/*
 * Wraps one operation log record as a Callable so an executor can insert it; call returns the log
 * manager's insert result as a Boolean.
 */
package weaver.monitor.rule.common.operationLog.task;

import java.util.concurrent.Callable;

import weaver.monitor.rule.common.operationLog.entity.OperationLog;
import weaver.monitor.rule.common.operationLog.manager.OperationLogManager;

/**
 * 插入LOG的任务类
 */
public class LogTask implements Callable<Boolean> {

    /**
     * Stays null when the no-argument constructor is used.
     */
    private OperationLog operationLog;

    public LogTask(){

    }

    public LogTask(OperationLog operationLog){
        this.operationLog = operationLog;
    }
    @Override
    public Boolean call() throws Exception {
        return OperationLogManager.getInstance().addOperationLog(operationLog);
    }

}
