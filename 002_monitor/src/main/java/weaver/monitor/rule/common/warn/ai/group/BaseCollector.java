package weaver.monitor.rule.common.warn.ai.group;

import java.util.Date;

import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.warn.WarnAIAnalyseResult;
import weaver.monitor.rule.common.mapper.WarnAIAnalyseResultMapper;
import weaver.monitor.rule.common.util.RemoteShellUtils;
import weaver.monitor.util.SpringContextUtil;

/**
 * Collects, after a warning, what an analysis of it needs: runs a command on the warned machine
 * through its agent and stores the output as a warn_ai_analyse_result row.
 */
public class BaseCollector {

    protected static final Logger logger = Logger.getLogger(BaseCollector.class);

    private static final long TIMEOUT = 60 * 1000L;

    public void saveLinuxTopInfo(String ip) {
        collect(ip, "linux_top", "top -b -n 1 | head -50");
    }

    protected void collect(String ip, String type, String command) {
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(ip);
        if (machineId == null || machineId.isEmpty()) {
            return;
        }
        String output = RemoteShellUtils.executeCommand(command, "warnCollect_" + type, TIMEOUT, machineId);
        WarnAIAnalyseResult result = new WarnAIAnalyseResult();
        result.setIp(ip);
        result.setType(type);
        result.setContent(output);
        result.setCreateTime(new Date());
        SpringContextUtil.getBean(WarnAIAnalyseResultMapper.class).insert(result);
    }
}
