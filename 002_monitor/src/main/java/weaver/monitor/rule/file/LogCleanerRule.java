/*
 * A housekeeping rule run on a cron schedule. Spring fills the core.cleanLog.* fields, the
 * scheduler reads the timing and ranking through the getters, and each run calls process. process
 * walks the log root, removes files older than the cutoff, records each removed path in the
 * delete-file log, and finally logs how many were removed.
 */
package weaver.monitor.rule.file;

import java.io.File;
import java.text.ParseException;

import org.apache.commons.io.FileUtils;
import org.quartz.CronExpression;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import weaver.monitor.common.Priority;
import weaver.monitor.common.RuleType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.rule.CronScheduledExecutable;

/**
 * Deletes the monitor's own log files (under RuntimeUtil.getLogRootPath()) last modified more
 * than core.cleanLog.keepDays days ago.
 */
@Component
public class LogCleanerRule implements CronScheduledExecutable {

    /**
     * Two loggers: this one records the run summary and failures, while deleteLog (the delete-file
     * logger type) records each removed path.
     */
    private static final Logger log = Logger.getLogger(LogCleanerRule.class);
    private static final Logger deleteLog = Logger.getLogger(LoggerType.DELETE_FILE_LOGGER);

    /**
     * The id is always the fully qualified class name; unlike the other fields it comes from no
     * property.
     */
    private String id = LogCleanerRule.class.getName();
    @Value("${core.cleanLog.name}")
    private String name;
    @Value("${core.cleanLog.timeout}")
    private long timeout;
    @Value("${core.cleanLog.priority}")
    private String priority;
    @Value("${core.cleanLog.ruleType}")
    private String ruleType;
    @Value("${core.cleanLog.delay}")
    private long delay;
    @Value("${core.cleanLog.cronExpression}")
    private String cronExpression;
    @Value("${core.cleanLog.keepDays}")
    private int keepDays;

    /**
     * Used when the configured expression can't be parsed: every day at 3:00.
     */
    protected static CronExpression DEFAULT_CRON_EXPRESSION;
    static {
        try {
            DEFAULT_CRON_EXPRESSION = new CronExpression("0 0 3 * * ?");
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void process() {
        try {
            File logRoot = new File(RuntimeUtil.getLogRootPath());
            if (!logRoot.isDirectory()) {
                return;
            }
            // The cutoff in epoch milliseconds; 24L makes the product long, so a large keepDays
            // does not overflow int. With keepDays=7 the limit is now minus 604,800,000 ms; with
            // 0, every file last modified before now qualifies.
            long limit = System.currentTimeMillis() - keepDays * 24L * 60 * 60 * 1000;
            int deleted = 0;
            // A null extension filter lists every file and recurses into subdirectories;
            // directories themselves are not returned, so emptied folders remain.
            for (File file : FileUtils.listFiles(logRoot, null, true)) {
                // Because of the short-circuit, delete is tried only on stale files, and a file
                // that fails to delete is neither logged nor counted.
                if (file.lastModified() < limit && file.delete()) {
                    deleteLog.info("delete log file: {}", file.getAbsolutePath());
                    deleted++;
                }
            }
            log.info("clean log end, {} files older than {} days deleted", deleted, keepDays);
        } catch (Throwable e) {
            // Catching Throwable keeps any failure of the run inside this method, where it is
            // logged, instead of letting it reach the scheduler.
            log.error("清理日志异常", e);
        }
    }

    @Override
    public Priority getPriority() {
        return Priority.toPriority(priority, Priority.DEFALUT_LEVEL);
    }

    @Override
    public long getDelay() {
        return delay;
    }

    @Override
    public long getTimeout() {
        return timeout;
    }

    @Override
    public CronExpression getCronExpression() {
        try {
            // The expression is parsed anew on each call, so an invalid value logs a warning every
            // time the schedule is asked for.
            return new CronExpression(cronExpression);
        } catch (ParseException e) {
            log.warn("invalid core.cleanLog.cronExpression: {}", cronExpression);
            return DEFAULT_CRON_EXPRESSION;
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public RuleType getRuleType() {
        return RuleType.toRuleType(ruleType, RuleType.CORE);
    }
}
