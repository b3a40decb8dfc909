/*
 * Quartz job that runs one rule's process method; DisallowConcurrentExecution makes Quartz wait
 * for a running execution of the same job to finish before starting the next.
 */
package weaver.monitor.core;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import weaver.monitor.exception.MonitorJobException;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.ScheduleExecutable;

@DisallowConcurrentExecution
public class SingleScheduleJob implements Job {
    private static final Logger log = Logger.getLogger(SingleScheduleJob.class);

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // RuleEngine stores the rule under this key. A missing rule fails the job with
        // MonitorJobException, while any Throwable from process is logged and swallowed so later
        // fires still happen.
        ScheduleExecutable rule = (ScheduleExecutable) context.getMergedJobDataMap().get("ruleInstance");
        if (rule == null) {
            throw new MonitorJobException("rule should not be null.");
        }

        String ruleName = (String) context.getMergedJobDataMap().get("ruleName");

        try {
            rule.process();
        } catch (Throwable e) {
            log.error("规则执行异常", e);
        }

    }
}
