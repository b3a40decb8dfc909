/*
 * Submits add-or-update and finish updates of an operation task as TaskTask jobs on a pool from
 * ExecutorFactory, each tagged with its operation name and the caller's Authentication, without
 * waiting for them.
 */
package weaver.monitor.rule.common.operationLog.api;

import java.util.concurrent.ExecutorService;

import org.springframework.security.core.context.SecurityContextHolder;

import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.rule.common.operationLog.entity.OperationTask;
import weaver.monitor.rule.common.operationLog.task.TaskTask;

public class OperationTaskUtil {


    private OperationTaskUtil() {
    }

    public static OperationTaskUtil getInstance() {
        return new OperationTaskUtil();
    }

    private ExecutorService threadPoolTaskExecutor = getThreadPoolTaskExecutor();

    private ExecutorService getThreadPoolTaskExecutor() {
        return ExecutorFactory.getFixedThreadPool("monitor-pool-operationLog",5);
    }

    public boolean addOrUpdate(OperationTask operationTask) {
        // The Authentication is read here on the calling thread, since Spring Security's default
        // context is kept per thread and a pool thread would not have it.
        threadPoolTaskExecutor.submit(new TaskTask(operationTask,
                "addOrUpdate", SecurityContextHolder.getContext().getAuthentication()));
        // True only means the job was queued; the task's outcome is not reported.
        return true;
    }

    public boolean updateFinishTask(OperationTask operationTask){
        threadPoolTaskExecutor.submit(new TaskTask(operationTask, "updateFinishTask", SecurityContextHolder.getContext().getAuthentication()));
        return true;
    }
}
