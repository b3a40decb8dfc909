package weaver.monitor.rule.common.cluster;

/**
 * Base of the resource center's services (the UI's machine, server and database views).
 */
public abstract class RcBaseService {
}
