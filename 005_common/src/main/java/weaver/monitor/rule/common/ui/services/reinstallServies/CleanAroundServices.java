package weaver.monitor.rule.common.ui.services.reinstallServies;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.ui.services.InstallBaseService;
import weaver.monitor.rule.common.ui.util.LogUtil;

/**
 * Cleans what a failed install of an around service left on its machine: its container (named
 * after the service) is removed, and physically its install folder too; the row waits to be
 * installed again (status 0).
 */
public class CleanAroundServices extends InstallBaseService {

    public void cleanAroundServices(List<Map<String, Object>> serverMachines, Boolean physicallyDelete) {
        for (Map<String, Object> row : serverMachines) {
            String cmd = "docker rm -f " + row.get("server_name");
            String installPath = (String) row.get("install_path");
            if (Boolean.TRUE.equals(physicallyDelete) && StringUtils.isNotBlank(installPath) && !"/".equals(installPath.trim())) {
                cmd += "; rm -rf " + installPath;
            }
            String result = doLinux((String) row.get("machine_id"), cmd, "");
            LogUtil.writeLog("install", (String) row.get("task_id"), "清理失败的周边服务安装 " + cmd + " " + result);
            jdbcTemplate.update("update server_machine set status=0 where id=?", row.get("id"));
        }
    }
}
