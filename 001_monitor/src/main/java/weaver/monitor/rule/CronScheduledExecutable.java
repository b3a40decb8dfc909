package weaver.monitor.rule;

import org.quartz.CronExpression;

/**
 * A scheduled rule run on a cron expression.
 */
public interface CronScheduledExecutable extends ScheduleExecutable {

    CronExpression getCronExpression();
}
