package weaver.monitor.core;

/**
 * A dependency of a rule on another rule. No rule declares one yet (getRuleDependencies gives null).
 */
public class RuleDependency {
}
