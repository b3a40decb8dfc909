package weaver.monitor.rule.common.ui.services.reinstallServies;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.ui.services.InstallBaseService;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.DateUtil;

/**
 * Cleans what a failed install of the application's services left on their machines: the install
 * folder is deleted (physically) or moved aside to &lt;folder&gt;_&lt;yyyyMMddHHmmss&gt;, and the row waits
 * to be installed again (status 0).
 */
public class CleanE10Services extends InstallBaseService {

    public void cleanE10Service(List<Map<String, Object>> serverMachines, Boolean physicallyDelete) {
        for (Map<String, Object> row : serverMachines) {
            String installPath = (String) row.get("install_path");
            if (StringUtils.isNotBlank(installPath) && !"/".equals(installPath.trim())) {
                String cmd = Boolean.TRUE.equals(physicallyDelete) ? "rm -rf " + installPath
                        : "if [ -e " + installPath + " ]; then mv " + installPath + " " + installPath + "_"
                        + DateUtil.formateDate(System.currentTimeMillis(), "yyyyMMddHHmmss") + "; fi";
                String result = doLinux((String) row.get("machine_id"), cmd, "");
                LogUtil.writeLog("install", (String) row.get("task_id"), "清理失败的安装 " + cmd + " " + result);
            }
            jdbcTemplate.update("update server_machine set status=0 where id=?", row.get("id"));
        }
    }
}
