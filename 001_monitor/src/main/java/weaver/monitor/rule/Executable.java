package weaver.monitor.rule;

/**
 * Marks a rule. RuleRecorder instantiates every concrete class of a rule package that implements
 * it (through its public no-argument constructor); what the engine does with the instance
 * depends on the sub-interface it implements.
 */
public interface Executable {
}
