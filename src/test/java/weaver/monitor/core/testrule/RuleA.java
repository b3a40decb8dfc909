/*
 * Empty hourly rule; put into both versions of a test package.
 */
package weaver.monitor.core.testrule;

public class RuleA extends TestRule {
}
