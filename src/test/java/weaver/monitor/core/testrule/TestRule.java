package weaver.monitor.core.testrule;

import weaver.monitor.common.Priority;
import weaver.monitor.rule.SimpleScheduleExecutable;

/**
 * Base of the rules the tests put into rule packages; they are scheduled hourly, an hour on.
 */
public abstract class TestRule implements SimpleScheduleExecutable {
    public void process() {
    }

    public long getInterval() {
        return 3600000;
    }

    public Priority getPriority() {
        return Priority.DEFALUT_LEVEL;
    }

    public long getDelay() {
        return 3600000;
    }

    public long getTimeout() {
        return 1000;
    }
}
