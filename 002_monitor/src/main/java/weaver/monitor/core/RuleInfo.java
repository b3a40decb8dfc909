package weaver.monitor.core;

import lombok.Data;
import weaver.monitor.common.RuleType;
import weaver.monitor.rule.Executable;

/**
 * One rule: its id (the class name), what the rule package says about it, its class and class
 * loader, and its instance (null for an abstract rule class). The built-in rules have no cluster.
 */
@Data
public class RuleInfo {
    private String ruleId;
    private String name;
    private String desc;
    private String version;
    private RuleType ruleType;
    /**
     * Cluster (rule package) the rule came from.
     */
    private String clusterId;
    /**
     * Whether Quartz may start a run while another is still running (ScheduleJob instead of
     * SingleScheduleJob).
     */
    private boolean concurrentExecution;
    private Class<?> ruleClass;
    private ClassLoader ruleClassloader;
    private Executable instance;
}
