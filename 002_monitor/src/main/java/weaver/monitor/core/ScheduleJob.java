package weaver.monitor.core;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Job of a rule that allows concurrent execution: Quartz may start a run while another is still
 * running. The run itself is SingleScheduleJob's; only the concurrency rule differs, since Quartz
 * reads @DisallowConcurrentExecution from the job class it is given.
 */
public class ScheduleJob implements Job {

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        new SingleScheduleJob().execute(context);
    }
}
