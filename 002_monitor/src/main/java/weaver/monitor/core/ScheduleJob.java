package weaver.monitor.core;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import weaver.monitor.exception.MonitorJobException;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.ScheduleExecutable;

/**
 * Job of a rule that allows concurrent execution: Quartz may start a run while another is still
 * running. Reads the same JobDataMap keys as SingleScheduleJob.
 */
public class ScheduleJob implements Job {
    private static final Logger log = Logger.getLogger(ScheduleJob.class);

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        ScheduleExecutable rule = (ScheduleExecutable) context.getMergedJobDataMap().get("ruleInstance");
        if (rule == null) {
            throw new MonitorJobException("rule should not be null.");
        }
        String ruleName = (String) context.getMergedJobDataMap().get("ruleName");
        try {
            rule.process();
        } catch (Throwable e) {
            log.error("规则执行异常, rule: {}", ruleName, e);
        }
    }
}
