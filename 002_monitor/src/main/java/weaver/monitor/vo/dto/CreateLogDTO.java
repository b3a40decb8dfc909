package weaver.monitor.vo.dto;

import java.io.Serializable;

/**
 * One log file entry of a server (the element of CreateLogIptVO.logList and ServerFileOptVO.logList).
 */
public class CreateLogDTO implements Serializable {
}
