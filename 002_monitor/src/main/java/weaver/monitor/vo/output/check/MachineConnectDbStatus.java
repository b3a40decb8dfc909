package weaver.monitor.vo.output.check;

import java.io.Serializable;

/**
 * The result of a machine's connection check against a database (element of
 * DatabaseServerInfo.machineConnectDbStatuses).
 */
public class MachineConnectDbStatus implements Serializable {
}
