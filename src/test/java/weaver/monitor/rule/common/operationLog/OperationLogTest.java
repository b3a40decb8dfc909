/*
 * Writes an operation log, a task and a step through OperationLogUtil, OperationTaskUtil and
 * OperationStepUtil, then reads them back through the managers or straight from operation_task.
 * Reads go through await, which retries until it gets a value that is neither null nor false, so
 * rows written after the call returns are still seen. Before the task is written, a request and an
 * authenticated user admin are bound to the thread, because the task's operater column must come
 * back as admin; both are cleared in finally.
 */
package weaver.monitor.rule.common.operationLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.rule.common.constant.OperationTaskResult;
import weaver.monitor.rule.common.operationLog.api.OperationLogUtil;
import weaver.monitor.rule.common.operationLog.api.OperationStepUtil;
import weaver.monitor.rule.common.operationLog.api.OperationTaskUtil;
import weaver.monitor.rule.common.operationLog.entity.OperationLog;
import weaver.monitor.rule.common.operationLog.entity.OperationStep;
import weaver.monitor.rule.common.operationLog.entity.OperationTask;
import weaver.monitor.rule.common.operationLog.entity.OperationType;
import weaver.monitor.rule.common.operationLog.manager.OperationManager;
import weaver.monitor.rule.common.operationLog.manager.OperationStepManager;

/**
 * An operation log, a task and its step written through the API (as a logged-in request does) and
 * read back.
 */
public class OperationLogTest {

    private static JdbcTemplate jdbcTemplate;

    @BeforeClass
    public static void start() throws Exception {
        jdbcTemplate = MonitorTestContext.get().getBean(JdbcTemplate.class);
    }

    /**
     * Reads once, then every 100 ms while the value is null or FALSE, for up to 10 s; the last
     * value is returned even if still empty, so the caller's assertion reports the failure.
     */
    private static <T> T await(Callable<T> read) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        T value = read.call();
        while ((value == null || Boolean.FALSE.equals(value)) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            value = read.call();
        }
        return value;
    }

    @Test
    public void logTaskAndStepAreWrittenAndReadBack() throws Exception {
        // A random detail keeps this row apart from rows left by earlier runs among the 50 latest.
        String detail = "restart " + UUID.randomUUID();
        OperationLogUtil.getInstance().addLog(new OperationLog(OperationType.Restart.getType(), "127.0.0.1", "restart", detail, "by test", "admin"));
        assertTrue(await(() -> OperationManager.getInstance().getOptionLog(50).stream().anyMatch(r -> detail.equals(r.get("operation_detail")))));

        // The mock request and the admin token are what addOrUpdate records as the operater.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("admin", null));
        try {
            String taskId = UUID.randomUUID().toString();
            OperationTask task = new OperationTask();
            task.setTaskId(taskId);
            task.setTaskName("install");
            task.setBeginTime(new Timestamp(System.currentTimeMillis()));
            task.setCurrentStepId("s1");
            assertTrue(OperationTaskUtil.getInstance().addOrUpdate(task));
            String sql = "select operater, result, current_step_id from operation_task where task_id = ?";
            Map<String, Object> row = await(() -> jdbcTemplate.queryForList(sql, taskId).stream().findFirst().orElse(null));
            assertEquals("admin", row.get("operater"));
            // A task written without a result reads back as IN_OPERATION.
            assertEquals(OperationTaskResult.IN_OPERATION.getName(), row.get("result"));

            OperationStep step = new OperationStep();
            step.setId("step-" + taskId);
            step.setTaskid(taskId);
            step.setStepName("$installing ecology");
            step.setInParam("<-step->");
            step.setBeginStepTime(new Timestamp(System.currentTimeMillis()));
            assertTrue(OperationStepUtil.getInstance().addStep(step));
            // The step is found by its task id right after addStep returns.
            assertEquals(step.getId(), OperationStepManager.getInstance().queryInstallStepIdByTaskId(taskId));

            // a second addOrUpdate of the same task moves its current step only
            task.setCurrentStepId(step.getId());
            OperationTaskUtil.getInstance().addOrUpdate(task);
            // Only current_step_id is expected to change, so the query polls for the step's id.
            assertTrue(await(() -> step.getId().equals(jdbcTemplate.queryForList(sql, taskId).get(0).get("current_step_id"))));

            task.setResult(OperationTaskResult.SUCCESS.getName());
            task.setEndTime(new Timestamp(System.currentTimeMillis()));
            OperationTaskUtil.getInstance().updateFinishTask(task);
            // SUCCESS is read back from the result column as "1".
            assertTrue(await(() -> "1".equals(jdbcTemplate.queryForList(sql, taskId).get(0).get("result"))));
        } finally {
            // Clearing both keeps the admin user and the mock request from leaking into other
            // tests on this thread.
            SecurityContextHolder.clearContext();
            RequestContextHolder.resetRequestAttributes();
        }
    }
}
