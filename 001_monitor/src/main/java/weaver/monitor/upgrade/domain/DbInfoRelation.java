/*
 * Plain Lombok bean with generated accessors, one row linking a service to its database; every
 * field is a string.
 */
package weaver.monitor.upgrade.domain;

import lombok.Data;

/**
 * The database a service uses (UP_DBINFORELATION).
 */
@Data
public class DbInfoRelation {
    private String id;
    private String serverId;
    private String serverName;
    private String dbIp;
    private String dbName;
    private String dbUrl;
    private String dataId;
    private String ip;
}
