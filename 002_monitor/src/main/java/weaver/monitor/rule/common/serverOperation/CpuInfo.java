package weaver.monitor.rule.common.serverOperation;

import lombok.Data;

/**
 * A machine's total CPU use, in percent, at a time ("yyyy-MM-dd HH:mm:ss").
 */
@Data
public class CpuInfo {
    private String ip;
    private String infoTime;
    private Float totalCpu;
}
