/*
 * Writes an operation task as a Callable and first stamps the authenticated user's name on it as
 * operator. The action string chooses the path: addOrUpdate inserts a new task or moves an
 * existing one to its current step, and updateFinishTask marks it finished. Any other action
 * writes nothing and returns false.
 */
package weaver.monitor.rule.common.operationLog.task;

import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.Authentication;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import weaver.monitor.rule.common.operationLog.entity.OperationTask;
import weaver.monitor.rule.common.operationLog.manager.OperationTaskManager;
import weaver.monitor.util.SpringContextUtil;

/**
 * 插入或更新Task类
 */
public class TaskTask implements Callable<Boolean> {
    private JdbcTemplate jdbcTemplate =  SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * 任务对象
     */
    private OperationTask operationTask;

    private String action;

    private Authentication authentication;


    /**
     * Read from the thread-bound request when the task is constructed, so the constructor must run
     * on a thread that is serving a servlet request, even if call later runs elsewhere.
     */
    HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();


    public TaskTask(OperationTask operationTask, String action, Authentication authentication){
        this.operationTask = operationTask;
        this.action = action;
        this.authentication = authentication;
    }
    @Override
    public Boolean call() throws Exception {
        //为执行人赋值
        String userName = authentication.getName();
        // Set on the object the caller passed in, so the caller's instance is changed too.
        operationTask.setOperater(userName);


        boolean result = false;
        if("addOrUpdate".equals(action)){

            String taskId =  operationTask.getTaskId();
            //判断任务是否已经存在,存在cnt>0
            int count=   OperationTaskManager.getInstance().  count(taskId);

            // A count of zero for the task id means the task is new; for an existing id only the
            // current step id is written.
            if(count <= 0){     //插入任务
                result =  OperationTaskManager.getInstance().addOperationTask(operationTask);

            }else{              //更新任务现在所在步骤
                result =  OperationTaskManager.getInstance().   updateTaskCurrentStep(operationTask.getCurrentStepId(), taskId);
            }
        }else if("updateFinishTask".equals(action)){ //更新任务已完成状态

            result =  OperationTaskManager.getInstance().updateFinishTask(operationTask);
        }
        return result;
    }

}
