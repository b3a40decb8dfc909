/*
 * Database operations: start, stop, restart, info and error info.
 */
package weaver.monitor.rule.common.constant;

public enum DbOperation {


    START,
    STOP,
    RESTART,
    INFO,
    ERROR_INFO;


}
