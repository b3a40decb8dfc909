/*
 * Decides whether the monitor agent on the machine named by the machine_id condition counts as
 * lost, returning one WarnRawData whose data is a boolean. False is returned without a check in
 * these cases: new container deployments, one fixed machine id, the first hour after
 * CreateServerService marked the machine's IP as created, and the five minutes after the newest
 * MonitorVersionLogs update. On non-Windows hosts a remote shell command first tests for an active
 * firewall. When one is found, the agent result carries a detail pointing to a manual; otherwise
 * the plain MonitorAgentStatusHelper result is returned.
 */
package weaver.monitor.rule.common.dfault.warn;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.MonitorVersionLogs;
import weaver.monitor.rule.common.mapper.MonitorVersionLogsMapper;
import weaver.monitor.rule.common.serverOperation.MonitorAgentStatusHelper;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

public class MonitorAgentLoseWarning implements WarnData {
    /**
     * Resolved once from the Spring context when the class loads, so loading it depends on that
     * context already being able to supply the mapper.
     */
    private static MonitorVersionLogsMapper monitorVersionLogsMapper;

    static {
        monitorVersionLogsMapper = SpringContextUtil.getBean(MonitorVersionLogsMapper.class);
    }

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        if (ContainerUtil.isNewContainerDeploy()) {
            return WarnRawDataList.newWarnRawDataList(WarnRawData.builder().data(false).build());
        }
        String machineId = (String) conditions.get("machine_id");
        // A missing machine_id makes this equals call throw NullPointerException. Requests for
        // this one fixed id are answered with false and never checked.
        if (machineId.equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
            return WarnRawDataList.newWarnRawDataList(WarnRawData.builder().data(false).build());
        }
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);

        // createServerMark maps an IP to its creation time in milliseconds, and 3600000 ms is one
        // hour. For example, a machine marked 1800000 ms ago is skipped.
        Long createTime = CreateServerService.createServerMark.get(machineInfo.getIp());
        if(createTime != null && System.currentTimeMillis() - createTime < 3600000){
            return WarnRawDataList.newWarnRawDataList(WarnRawData.builder().data(false).build());
        }

        // 最近一次版本更新后的5分钟内不预警
        MonitorVersionLogs lastUpdateLog = monitorVersionLogsMapper.selectOne(new LambdaQueryWrapper<MonitorVersionLogs>()
                .orderByDesc(MonitorVersionLogs::getUpdateTime).last("limit 1"));
        // The newest version log row is compared with now. Warnings are suppressed only strictly
        // between its update time and five minutes later, so an update time in the future, or
        // equal to now, does not suppress.
        Calendar now = DateUtil.calendar(new Date());
        if (lastUpdateLog != null && lastUpdateLog.getUpdateTime() != null) {
            // 将更新时间加5分钟
            Date after5Min = DateUtil.offset(lastUpdateLog.getUpdateTime(), DateField.MINUTE, 5);
            // 判断当前时间是否在更新后的5分钟内
            if (now.before(DateUtil.calendar(after5Min)) && now.after(DateUtil.calendar(lastUpdateLog.getUpdateTime()))) {
                return WarnRawDataList.newWarnRawDataList(WarnRawData.builder().data(false).build());
            }
        }
        // 非Windows系统时，检查防火墙是否开启
        if (!SystemUtils.IS_OS_WINDOWS) {
            // The branch depends on whether this process runs on Windows, although the command
            // executes on the monitored machine. Any exception while building, running or parsing
            // the check is caught, and control falls through to the plain agent check below.
            try {
                String firewallCheckCmd = buildFirewallCheckCommand(machineInfo.getMachineType());
                Map<String, Object> firewallResult = CreateServerService.remoteExeShellForWarning(machineInfo.getIp(),
                        firewallCheckCmd, "checkFirewall");
                boolean firewallEnabled = parseFirewallEnabled(firewallResult);
                if (firewallEnabled) {
                    // The loginJwt system property becomes the token in the download link; when it
                    // is unset, string concatenation puts the text null there.
                    String jwt = System.getProperty("loginJwt");
                    // Data still holds the agent-lost result, so an open firewall does not by
                    // itself make data true; it only adds the detail text.
                    return WarnRawDataList.newWarnRawDataList(WarnRawData.builder()
                            .data(MonitorAgentStatusHelper.checkAgentLose(machineInfo))
                            .detail(machineInfo.getIp() + "服务器防火墙已开启,请<a href=/cd/downloadFile?fileName=参考手册.docx&token=" + jwt + " target=\"_blank\"> <u>参考手册</u></a>关闭! ")
                            .build());
                }
            } catch (Exception e) {

            }
        }
        // Reached when the OS is Windows, the firewall test found nothing, or the test threw.
        boolean checkAgentLose = MonitorAgentStatusHelper.checkAgentLose(machineInfo);

        return WarnRawDataList.newWarnRawDataList(WarnRawData.builder()
                .data(checkAgentLose)
                .build());
    }

    /**
     * Builds one shell if-statement that prints FIREWALL_ON when any of these holds: systemctl
     * reports firewalld or iptables active, iptables lists a REJECT or DROP rule, or ufw exists
     * and reports active. Otherwise it prints FIREWALL_OFF.
     */
    private String buildFirewallCheckCommand(String machineType) {
        StringBuilder cmd = new StringBuilder();
        cmd.append("if (systemctl is-active firewalld >/dev/null 2>&1) ")
                .append("|| (systemctl is-active iptables >/dev/null 2>&1) ")
                .append("|| (iptables -L -n 2>/dev/null | grep -q -E \"(REJECT|DROP)\") ")
                .append("|| (command -v ufw >/dev/null 2>&1 && ufw status 2>/dev/null | grep -q \"Status: active\"); ");
        cmd.append("then echo \"FIREWALL_ON\"; ");
        cmd.append("else echo \"FIREWALL_OFF\"; ");
        cmd.append("fi\n");

        return cmd.toString();
    }

    /**
     * 解析防火墙检查结果
     *
     * @param firewallResult 防火墙检查结果
     * @return 是否开启
     */
    private boolean parseFirewallEnabled(Map<String, Object> firewallResult) {
        if (firewallResult == null) {
            return true; // 出错时默认为true，触发预警
        }

        // Output is taken from the msg entry and upper-cased before matching. A missing or
        // non-string msg, or text containing neither marker (such as an error message), yields
        // false.
        Object msg = firewallResult.get("msg");
        if (msg instanceof String) {
            String output = ((String) msg).toUpperCase();
            if (output.contains("FIREWALL_ON")) {
                return true;
            }
            if (output.contains("FIREWALL_OFF")) {
                return false;
            }
        }

        return false;
    }
}
