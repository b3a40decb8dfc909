/*
 * Lombok bean for one log row of a script run; errCount and skipCount start at 0 as ints, and the
 * string fields stay null until set.
 */
package weaver.monitor.upgrade.domain;

import lombok.Data;

/**
 * A SQL script run during an upgrade (UP_SQLEXECUTELOG).
 */
@Data
public class SqlExecuteLog {
    private String id;
    private String taskId;
    private String serverId;
    private String serverName;
    private String sqlFileName;
    private String sqlFilePath;
    private String ip;
    private String dbName;
    private String dataId;
    private String upgNames;
    private String exectime;
    private int errCount;
    private int skipCount;
    private String message;
    private String dbUrl;
    private String execDetail;
}
