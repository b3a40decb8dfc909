/*
 * Queues operation-log records for asynchronous writing: one lazily created instance holds a fixed
 * pool from ExecutorFactory, and addLog hands each record to a LogTask there and returns without
 * waiting.
 */
package weaver.monitor.rule.common.operationLog.api;

import java.util.concurrent.ExecutorService;

import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.rule.common.operationLog.entity.OperationLog;
import weaver.monitor.rule.common.operationLog.task.LogTask;

public class OperationLogUtil {

    private OperationLogUtil() {
    }

    private static class OperationLogUtilHolder {
        private final static OperationLogUtil OPERATION_LOG_UTIL_HOLDER = new OperationLogUtil();
    }

    /**
     * The holder class loads on the first call, so the instance and its pool are created then.
     */
    public static OperationLogUtil getInstance() {
        return OperationLogUtilHolder.OPERATION_LOG_UTIL_HOLDER;
    }

    private ExecutorService threadPoolTaskExecutor = getThreadPoolTaskExecutor();

    private ExecutorService getThreadPoolTaskExecutor() {
        return ExecutorFactory.getFixedThreadPool("monitor-pool-operationLog", 5);
    }

    public void addLog(OperationLog operationLog) {
        threadPoolTaskExecutor.submit(new LogTask(operationLog));
    }
}
