package weaver.monitor.rule.common.ui.fileMonitor.entity;

import java.util.Date;

import lombok.Data;

/**
 * A file of a service as the file monitor last saw it (table FILE_MONITOR_DETAIL): its MD5, the
 * change found by the last scan (status "0" none, "1" changed or gone, "3" new) and whether the
 * comparison has been recorded (compareFlag "1").
 */
@Data
public class FileMonitorDetail {
    private String id;
    private String serverId;
    private String serverName;
    private String md5;
    private String status;
    private String fileName;
    private String filePath;
    private String compareFlag;
    private Date checkData;
    private String bakField1;
}
