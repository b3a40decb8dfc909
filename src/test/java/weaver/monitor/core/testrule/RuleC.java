/*
 * Empty hourly rule that a test disables before loading.
 */
package weaver.monitor.core.testrule;

public class RuleC extends TestRule {
}
