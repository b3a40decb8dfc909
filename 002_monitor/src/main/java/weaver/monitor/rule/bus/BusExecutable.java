package weaver.monitor.rule.bus;

import java.util.Map;

import weaver.monitor.rule.Executable;

/**
 * The rule that operates the managed application (start, stop, restart). Of several loaded bus
 * rules the one with the highest priority is used (RuleUtil.getHighPriorityBusRule).
 */
public interface BusExecutable extends Executable {

    int getPriority();

    Object restartResin(Map<String, Object> params);
}
