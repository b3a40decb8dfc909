/*
 * Runs a StepTask for an operation step on a pool from ExecutorFactory and waits for its boolean
 * answer.
 */
package weaver.monitor.rule.common.operationLog.api;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.rule.common.operationLog.entity.OperationStep;
import weaver.monitor.rule.common.operationLog.task.StepTask;

public class OperationStepUtil {

    private OperationStepUtil() {
    }

    /**
     * Each call builds a new instance, which asks ExecutorFactory for the pool again.
     */
    public static OperationStepUtil getInstance() {
        return new OperationStepUtil();
    }

    private ExecutorService threadPoolTaskExecutor = getThreadPoolTaskExecutor();

    private ExecutorService getThreadPoolTaskExecutor() {
        return ExecutorFactory.getFixedThreadPool("monitor-pool-operationLog", 5);
    }

    public boolean addStep(OperationStep operationStep) {
        Future<Boolean> future = threadPoolTaskExecutor.submit(new StepTask(operationStep));
        try {
            // Blocks the caller until the task finishes, so addStep is synchronous even though it
            // uses the pool.
            boolean ret = future.get();
            return ret;
        } catch (InterruptedException e) {
            e.printStackTrace();
            // The interrupt flag is restored so callers further up still see it; both failure
            // paths end by returning false.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return false;
    }
}
