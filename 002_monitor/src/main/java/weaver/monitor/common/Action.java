package weaver.monitor.common;

/**
 * What the rule engine does with a rule: schedule it, reschedule it, unschedule it, or nothing.
 */
public enum Action {
    ADD, UPDATE, DELETE, NONE
}
