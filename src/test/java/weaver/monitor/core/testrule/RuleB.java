/*
 * Empty hourly rule; left out of version 2 to test unscheduling.
 */
package weaver.monitor.core.testrule;

public class RuleB extends TestRule {
}
