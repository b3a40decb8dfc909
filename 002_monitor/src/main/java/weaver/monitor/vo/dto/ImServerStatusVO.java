package weaver.monitor.vo.dto;

import java.io.Serializable;

/**
 * The status of an IM node linked to a service (ServerInfo.imIncludeServerStatus).
 */
public class ImServerStatusVO implements Serializable {

    private static final long serialVersionUID = 1L;
}
