package weaver.monitor.rule.common.db;

import lombok.Data;

import java.util.Date;

/**
 * An event a rule reports: what happened (eventName, eventDesc, eventType), when (infoTime), its
 * result, on which server (ip, servername), from which rule package (clusterId, version).
 */
@Data
public class EventInfo {
    private Date infoTime;
    private String clusterId;
    private String version;
    private String eventName;
    private int result;
    private int eventType;
    private String eventDesc;
    private int problemGroup;
    private String signature;
    private String eventFilePath;
    private String ip;
    private String servername;
}
