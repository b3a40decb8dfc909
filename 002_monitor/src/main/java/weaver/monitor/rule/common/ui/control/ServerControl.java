package weaver.monitor.rule.common.ui.control;

/**
 * The control of the managed application's installs. Its class is the lock under which an install
 * task is claimed by the thread that runs it (ContinueInstallMain).
 */
public class ServerControl {
}
