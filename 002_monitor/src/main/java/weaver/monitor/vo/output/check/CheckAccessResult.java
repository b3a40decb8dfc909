package weaver.monitor.vo.output.check;

import java.io.Serializable;

/**
 * The result of a service's access check (ServerInfo.accessStatus).
 */
public class CheckAccessResult implements Serializable {

    private static final long serialVersionUID = 1L;
}
