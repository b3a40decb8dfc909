package weaver.monitor.rule;

import weaver.monitor.common.Priority;

/**
 * A rule the RuleEngine runs through Quartz. Times are in milliseconds.
 */
public interface ScheduleExecutable extends Executable {

    void process();

    Priority getPriority();

    /**
     * Delay before the first run.
     */
    long getDelay();

    long getTimeout();
}
