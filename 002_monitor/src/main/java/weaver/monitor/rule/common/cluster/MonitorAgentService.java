package weaver.monitor.rule.common.cluster;

/**
 * The service of the agents on the managed machines, held by rules that work on those machines
 * (ClearLogRule). The agents themselves are reached through HttpClient, RemoteShellUtils and the
 * Netty channel.
 */
public class MonitorAgentService {
}
