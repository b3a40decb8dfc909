/*
 * Empty hourly rule for the unversioned and reloaded package tests.
 */
package weaver.monitor.core.testrule;

public class RuleD extends TestRule {
}
