/*
 * Carries one warning, built with its Lombok builder: its level, the server or machine it came
 * from, the option, the text and the stack trace. getIp derives the address to report.
 */
package weaver.monitor.rule.common.warn;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.warn.WarnOption;

@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
public class WarnInfoDTO {
    /**
     * 告警等级
     */
    private WarnLevel warnLevel;

    /**
     * 服务实例
     */
    private ServerInfo serverInfo;

    /**
     * 机器实例
     */
    private MachineInfo machineInfo;

    /**
     * 其它IP
     */
    private String otherIp;

    /**
     * 告警选项
     */
    private WarnOption warnOption;

    /**
     * 警告
     */
    private String warnContent;

    /**
     * 异常堆栈
     */
    private String exceptionStackTrace;

    /**
     * Picks the first address available: otherIp, then the server's machine IP, then machineInfo's
     * IP. Example: with otherIp null and serverInfo set, the server's machine IP is returned; with
     * nothing set, the result is null.
     */
    public String getIp() {
        String ip = getOtherIp();
        if(ip == null) {
            // serverInfo takes precedence over machineInfo when both are set.
            if(getServerInfo() != null)
                ip = getServerInfo().getMachineInfo().getIp();
            else if(getMachineInfo() != null){
                ip = getMachineInfo().getIp();
            }
        }
        return ip;
    }
}
