/*
 * Operations on a container deployment: start, stop, restart, log download and detail.
 */
package weaver.monitor.rule.common.constant.container;

public enum DeploymentOperation {

    START,
    STOP,
    RESTART,
    LOG_DOWNLOAD,
    DETAIL

}
