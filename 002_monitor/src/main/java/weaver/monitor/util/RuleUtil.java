package weaver.monitor.util;

import weaver.monitor.core.RuleRecorder;
import weaver.monitor.rule.bus.BusExecutable;

public class RuleUtil {

    private RuleUtil() {
    }

    /**
     * The loaded bus rule of the highest priority, or null when none is loaded.
     */
    public static BusExecutable getHighPriorityBusRule() {
        return RuleRecorder.getInstance().getHighPriorityRule(BusExecutable.class, BusExecutable::getPriority);
    }
}
