package weaver.monitor.rule.common.cluster;

/**
 * Calls to the agents of the managed machines. Here only what ClearLogRule uses (it makes one);
 * the agent calls themselves come with the agent channel.
 */
public class MonitorAgentService {
}
