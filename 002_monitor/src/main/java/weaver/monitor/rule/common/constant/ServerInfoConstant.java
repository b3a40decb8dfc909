/*
 * Integer status codes for servers and databases. Server states run from 1 to 6. Database states
 * keep the same order scaled by 100, from stop at 100 to start at 600, and both use -1 as the
 * default.
 */
package weaver.monitor.rule.common.constant;

public class ServerInfoConstant {

    public static final int STATUS_DEFAULT = -1;

    public static final int STATUS_STOP = 1;

    public static final int STATUS_STOPPING = 2;

    public static final int STATUS_STARTING = 3;

    public static final int STATUS_CHECKING = 4;

    public static final int   STATUS_LOSE  = 5;

    public static final int STATUS_START = 6;

    public static final int DB_STATUS_DEFAULT = -1;

    public static final int DB_STATUS_STOP = 100;

    public static final int DB_STATUS_STOPPING = 200;

    public static final int DB_STATUS_STARTING = 300;

    public static final int DB_STATUS_CHECKING = 400;

    public static final int   DB_STATUS_LOSE  = 500;

    /**
     * Sits next to 500 as a second lost state, so code that checks for 500 alone will not see it.
     */
    public static final int   DB_STATUS_CONNECT_LOSE  = 501;

    public static final int DB_STATUS_START = 600;

    public static final int DB_CHECK_ERROR = 800;
}
