/*
 * Registers the monitor's built-in rules with a Quartz scheduler at startup, and lets callers add,
 * replace, delete or reschedule rule jobs later. Every rule passes through handleRule, which hands
 * ScheduleExecutable instances to handleScheduleRule. That method builds a job keyed by rule id
 * and rule type, and a trigger keyed by the same two values with a "trigger." prefix; the add,
 * delete and update helpers then apply them. A blacklist file of rule ids is read again on every
 * check. A blacklisted rule keeps its stored job but loses its trigger, so it does not fire.
 */
package weaver.monitor.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.quartz.CronScheduleBuilder;
import org.quartz.DateBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.ScheduleBuilder;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.stereotype.Component;

import weaver.monitor.common.Action;
import weaver.monitor.common.Const;
import weaver.monitor.common.Priority;
import weaver.monitor.common.RuleType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.exception.MonitorException;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.CronScheduledExecutable;
import weaver.monitor.rule.ScheduleExecutable;
import weaver.monitor.rule.SimpleScheduleExecutable;
import weaver.monitor.rule.file.LogCleanerRule;
import weaver.monitor.rule.scan.LoaderRule;
import weaver.monitor.rule.scan.ScannerRule;
import weaver.monitor.rule.scan.ScheReloadRule;
import weaver.monitor.rule.update.UpdaterRule;

/**
 * Created after the SafeShutDown bean, so the stop watcher and stop script handling are set up
 * before any rule is scheduled.
 */
@Component
@DependsOn("SafeShutDown")
public class RuleEngine {
    private static Logger log = Logger.getLogger(RuleEngine.class);

    @Autowired
    private ScannerRule scannerRule;
    @Autowired
    private LoaderRule loaderRule;
    @Autowired
    private UpdaterRule updaterRule;
    @Autowired
    private LogCleanerRule logCleanerRule;
    @Autowired
    private ScheReloadRule reloadRule;
    /**
     * Taken from a static accessor rather than injected; init calls its reloadAll after the
     * built-in rules are registered.
     */
    private RuleRecorder ruleRecorder = RuleRecorder.getInstance();
    @Autowired
    @Qualifier("schedulerFactoryBean")
    private SchedulerFactoryBean schedulerFactoryBean;
    /**
     * Assigned in init from the factory bean; every other method uses it, so none of them may run
     * before init.
     */
    private Scheduler scheduler;
    /**
     * Read whole by getBlackList and rewritten by disableSchedule and removeDisabled; each line is
     * one rule id, matched by exact string equality.
     */
    private final File blackConf = new File(RuntimeUtil.getExtConfigFilePath(), "blacklist.conf");

    /**
     * Private, yet Spring still creates the single instance through reflection.
     */
    private RuleEngine() {
    }

    /**
     * Wraps each built-in rule in a RuleInfo built from the rule's own id, type and name, and
     * schedules it with Action.ADD. The updater and reload rules are skipped when they report
     * themselves disabled. The recorder then reloads its rules, and the scheduler is started last.
     */
    @PostConstruct
    private void init() {
        log.info("RuleEngine init start.");
        scheduler = schedulerFactoryBean.getScheduler();

        RuleInfo scannerRuleInfo = new RuleInfo();
        scannerRuleInfo.setRuleId(scannerRule.getId());
        scannerRuleInfo.setRuleType(scannerRule.getRuleType());
        scannerRuleInfo.setName(scannerRule.getName());
        scannerRuleInfo.setInstance(scannerRule);
        handleRule(scannerRuleInfo, Action.ADD);

        RuleInfo loaderRuleInfo = new RuleInfo();
        loaderRuleInfo.setRuleId(loaderRule.getId());
        loaderRuleInfo.setRuleType(loaderRule.getRuleType());
        loaderRuleInfo.setName(loaderRule.getName());
        loaderRuleInfo.setInstance(loaderRule);
        handleRule(loaderRuleInfo, Action.ADD);

        RuleInfo logCleanerRuleInfo = new RuleInfo();
        logCleanerRuleInfo.setRuleId(logCleanerRule.getId());
        logCleanerRuleInfo.setRuleType(logCleanerRule.getRuleType());
        logCleanerRuleInfo.setName(logCleanerRule.getName());
        logCleanerRuleInfo.setInstance(logCleanerRule);
        handleRule(logCleanerRuleInfo, Action.ADD);

        if(!updaterRule.isDisable()) {
            RuleInfo updaterRuleInfo = new RuleInfo();
            updaterRuleInfo.setRuleId(updaterRule.getId());
            updaterRuleInfo.setRuleType(updaterRule.getRuleType());
            updaterRuleInfo.setName(updaterRule.getName());
            updaterRuleInfo.setInstance(updaterRule);
            handleRule(updaterRuleInfo, Action.ADD);
        }

        if(!reloadRule.isDisable()) {
            RuleInfo reloadRuleRuleInfo = new RuleInfo();
            reloadRuleRuleInfo.setRuleId(reloadRule.getId());
            reloadRuleRuleInfo.setRuleType(reloadRule.getRuleType());
            reloadRuleRuleInfo.setName(reloadRule.getName());
            reloadRuleRuleInfo.setInstance(reloadRule);
            handleRule(reloadRuleRuleInfo, Action.ADD);
        }

        try {
            // Any Throwable from reloading is logged and swallowed, so the built-in rules
            // registered above still start.
            ruleRecorder.reloadAll();
        } catch (Throwable t) {
            log.error("初始化加载规则异常", t);
        }

        try {
            scheduler.start();
        } catch (SchedulerException e) {
            e.printStackTrace();
        }

        log.info("RuleEngine init end.");
    }

    /**
     * Rules that allow concurrent execution run as ScheduleJob and the others as
     * SingleScheduleJob, which Quartz never runs twice at once for the same job key. Job and
     * trigger are built before the action is checked, but DELETE uses only the job key.
     */
    private void handleScheduleRule(RuleInfo ruleInfo, ScheduleExecutable rule, Action action) {
        log.info("handleNewScheduleRule, id: " + ruleInfo.getRuleId());

        // The job name is the rule id and its group is the type's toString; updateSchedule
        // rebuilds both keys from the same values to find the job again.
        JobKey jobKey = JobKey.jobKey(ruleInfo.getRuleId(), ruleInfo.getRuleType().toString());
        JobDetail jobDetail = JobBuilder.newJob(ruleInfo.isConcurrentExecution() ?
                ScheduleJob.class :
                SingleScheduleJob.class)
                .withIdentity(jobKey)
                .storeDurably(true)
                .build();
        // The rule object itself travels in the job data map; SingleScheduleJob reads it back
        // under the "ruleInstance" key.
        jobDetail.getJobDataMap().put("ruleInstance", rule);
        jobDetail.getJobDataMap().put("ruleName", ruleInfo.getName());

        TriggerKey triggerKey = TriggerKey.triggerKey(
                "trigger." + ruleInfo.getRuleId(), "trigger." + ruleInfo.getRuleType().toString());

        // Stays null when the rule is neither simple nor cron scheduled; Quartz's TriggerBuilder
        // then falls back to a simple schedule that fires once.
        ScheduleBuilder<?> scheduleBuilder = null;
        if (rule instanceof SimpleScheduleExecutable) {
            SimpleScheduleExecutable simpleRule = (SimpleScheduleExecutable) rule;
            // The interval is in milliseconds; for example 300000 is logged as 300s.
            log.info("{} interval: {}s", ruleInfo.getRuleId(), simpleRule.getInterval() / 1000);
            scheduleBuilder = SimpleScheduleBuilder.simpleSchedule().repeatForever()
                    .withIntervalInMilliseconds(simpleRule.getInterval());
        } else if (rule instanceof CronScheduledExecutable) {
            CronScheduledExecutable cronRule = (CronScheduledExecutable) rule;
            log.info("{} cron: {}", ruleInfo.getRuleId(), cronRule.getCronExpression());
            scheduleBuilder = CronScheduleBuilder.cronSchedule(cronRule.getCronExpression());
        }

        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity(triggerKey)
                .withSchedule(scheduleBuilder)
                .withDescription(ruleInfo.getName())
                .withPriority(rule.getPriority() == null ? Priority.DEFALUT_LEVEL.toInt() : rule.getPriority().toInt())
                .startAt(DateBuilder.futureDate((int) rule.getDelay(), DateBuilder.IntervalUnit.MILLISECOND))
                .build();

        try {
            if (action == Action.ADD) {
                // ADD replaces any job with the same key, so registering a rule twice leaves a
                // single job.
                if (scheduler.checkExists(jobKey)) {
                    deleteScheduleJob(jobKey);
                }
                addScheduleJob(jobDetail, trigger, ruleInfo.getRuleId());
            } else if (action == Action.UPDATE) {
                // UPDATE deletes without checking first; if the job is absent, the delete just
                // logs a failure and the add still runs.
                deleteScheduleJob(jobKey);
                addScheduleJob(jobDetail, trigger, ruleInfo.getRuleId());
            } else if (action == Action.DELETE) {
                // Quartz deleteJob also removes all triggers of the job.
                deleteScheduleJob(jobKey);
            }
        } catch (SchedulerException e) {
            e.printStackTrace();
        }
    }

    private boolean deleteScheduleJob(JobKey jobKey) throws SchedulerException {
        boolean deleteOld = scheduler.deleteJob(jobKey);
        if (deleteOld) {
            log.info("delete success, delete job from scheduler, jobKey: " + jobKey);
        } else {
            log.info("delete fail, job was not found in scheduler, jobKey: " + jobKey);
        }
        return deleteOld;
    }

    /**
     * The job is stored first and its trigger removed afterwards when the rule is blacklisted. A
     * blacklisted rule therefore stays known to the scheduler, and to updateSchedule's
     * checkExists, without firing.
     */
    private void addScheduleJob(JobDetail jobDetail, Trigger trigger, String ruleId) throws SchedulerException {
        scheduler.scheduleJob(jobDetail, trigger);
        log.info("add job to scheduler, jobKey: " + jobDetail.getKey());
        if (isInBlackList(ruleId)) {
            log.warn("rule is in blacklist, remove trigger, ruleId: {}", ruleId);
            scheduler.unscheduleJob(trigger.getKey());
        }
    }

    /**
     * Three cases. If the trigger exists, it is replaced through rescheduleJob. If only the job
     * exists, for instance after a blacklist removed its trigger, the new trigger is attached to
     * it. Otherwise job and trigger are stored together. A blacklisted rule instead loses its
     * trigger and nothing is scheduled.
     */
    private void updateScheduleJob(JobKey jobKey, JobDetail jobDetail, TriggerKey triggerKey, Trigger trigger, String ruleId) throws SchedulerException {
        if (isInBlackList(ruleId)) {
            log.warn("rule is in blacklist, will not add to scheduler, ruleId: {}", ruleId);
            deleteScheduleTrigger(triggerKey);
            return;
        }
        if (scheduler.checkExists(triggerKey)) {
            scheduler.rescheduleJob(triggerKey, trigger);
            log.info("rescheduleJob, jobKey: " + jobDetail.getKey());
        } else if (scheduler.checkExists(jobKey)) {
            scheduler.scheduleJob(trigger);
            log.info("scheduleJob with new trigger, jobKey: " + jobDetail.getKey());
        } else {
            scheduler.scheduleJob(jobDetail, trigger);
            log.info("add job to scheduler, jobKey: " + jobDetail.getKey());
        }
    }

    /**
     * Removes only the trigger; the durable job stays stored. Returns false when no trigger had
     * that key.
     */
    private boolean deleteScheduleTrigger(TriggerKey triggerKey) throws SchedulerException {
        boolean deleteOld = scheduler.unscheduleJob(triggerKey);
        if (deleteOld) {
            log.info("delete success, delete job trigger from scheduler, triggerKey: " + triggerKey);
        } else {
            log.info("delete fail, job trigger was not found in scheduler, triggerKey: " + triggerKey);
        }
        return deleteOld;
    }

    /**
     * Instances that are not ScheduleExecutable are accepted but only logged.
     */
    public void handleRule(RuleInfo ruleInfo, Action action) {
        if (ruleInfo == null) {
            throw new IllegalArgumentException("handleRule, rule can not be null.");
        }

        log.info("handleRule, id: " + ruleInfo.getRuleId() + ", action: " + action);
        if (ruleInfo.getInstance() instanceof ScheduleExecutable) {
            ScheduleExecutable scheduleRule = (ScheduleExecutable) ruleInfo.getInstance();
            handleScheduleRule(ruleInfo, scheduleRule, action);
        }
    }

    public void end() {
        try {
            // Called without arguments, so jobs that are still running are not waited for.
            scheduler.shutdown();
        } catch (SchedulerException e) {
            e.printStackTrace();
        }
    }

    /**
     * A positive newInterval takes precedence over newCron. With an interval of zero or less, a
     * non-null cron is required, otherwise MonitorException is thrown. A null ruleType means
     * COMMON. Returns false when no job exists for the keys, and true once the change is applied.
     */
    public boolean updateSchedule(String ruleId, RuleType ruleType, long newInterval, String newCron) throws SchedulerException {
        if (ruleId == null || (newInterval <= 0 && newCron == null)) {
            throw new MonitorException("invalid params");
        }
        if (ruleType == null) {
            ruleType = RuleType.COMMON;
        }
        JobKey jobKey = JobKey.jobKey(ruleId, ruleType.toString());
        if (!scheduler.checkExists(jobKey)) {
            return false;
        }
        TriggerKey triggerKey = TriggerKey.triggerKey("trigger." + ruleId, "trigger." + ruleType);
        JobDetail jobDetail = scheduler.getJobDetail(jobKey);

        ScheduleBuilder<?> scheduleBuilder = null;
        if (newInterval > 0) {
            log.info("{} interval: {}s", ruleId, newInterval / 1000);
            scheduleBuilder = SimpleScheduleBuilder.simpleSchedule().repeatForever()
                    .withIntervalInMilliseconds(newInterval);
        } else if (newCron != null) {
            log.info("{} cron: {}", ruleId, newCron);
            scheduleBuilder = CronScheduleBuilder.cronSchedule(newCron);
        } else {
            return false;
        }

        // No priority, description or start time is set, so Quartz defaults apply: priority 5 and
        // a start of now.
        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity(triggerKey)
                .withSchedule(scheduleBuilder)
                .forJob(jobKey)
                .build();

        // Long.MAX_VALUE works as a stop value: the rule's trigger is removed and its durable job
        // kept, so the rule stops firing until it gets a new schedule.
        if (newInterval == Long.MAX_VALUE) {
            deleteScheduleTrigger(triggerKey);
        } else {
            updateScheduleJob(jobKey, jobDetail, triggerKey, trigger, ruleId);
        }
        return true;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    /**
     * Returns the file's lines, or null when it cannot be read, for example before the file
     * exists; every caller treats null as an empty list.
     */
    public List<String> getBlackList() {
        try {
            return FileUtils.readLines(blackConf, Const.UTF8_CHARSET);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Blank ids are never blacklisted; the file is read again on each call.
     */
    public boolean isInBlackList(String ruleId) {
        if (StringUtils.isBlank(ruleId)) {
            return false;
        }
        List<String> blackList = getBlackList();
        return blackList != null && blackList.contains(ruleId);
    }

    /**
     * Appends the id only when it is not listed. Returns false for a blank id, an id already
     * listed, or a failed write. The running trigger is not touched; the blacklist takes effect
     * the next time the rule is added or its schedule updated.
     */
    public boolean disableSchedule(String ruleId) {
        if (StringUtils.isBlank(ruleId)) {
            return false;
        }
        List<String> blackList = getBlackList();
        if (blackList != null && blackList.contains(ruleId)) {
            return false;
        }
        List<String> list = new ArrayList<>();
        list.add(ruleId);
        try {
            // Append mode keeps the existing lines and creates the file if it is missing.
            FileUtils.writeLines(blackConf, "UTF-8", list, true);
            log.info("write disableSchedule, rule: {}", ruleId);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Rewrites the whole file without the id. List.remove drops only the first matching line.
     * Returns false when the id is blank, not listed or the write fails. No trigger is restored
     * here.
     */
    public boolean removeDisabled(String ruleId) {
        if (StringUtils.isBlank(ruleId)) {
            return false;
        }
        List<String> blackList = getBlackList();
        if (blackList != null && blackList.contains(ruleId)) {
            blackList.remove(ruleId);
            try {
                FileUtils.writeLines(blackConf, "UTF-8", blackList);
                log.info("write removeDisabled, rule: {}", ruleId);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

}
