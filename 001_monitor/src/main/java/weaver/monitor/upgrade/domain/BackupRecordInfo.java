package weaver.monitor.upgrade.domain;

import lombok.Data;

/**
 * A backup made before an upgrade (UP_BACKUPRECORD); bakfileStatus "1" valid, "0"/"2" no longer.
 */
@Data
public class BackupRecordInfo {
    private String id;
    private String serverName;
    private String bakDate;
    private String bakName;
    private String upgradePackageNum;
    private String serverId;
    private String taskId;
    private String bakfileStatus;
    private String ip;
    private String installPath;
}
