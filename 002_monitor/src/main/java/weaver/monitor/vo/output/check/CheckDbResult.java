package weaver.monitor.vo.output.check;

import java.io.Serializable;

/**
 * The result of a service's database connection check (ServerInfo.dbConnectStatus).
 */
public class CheckDbResult implements Serializable {

    private static final long serialVersionUID = 1L;
}
