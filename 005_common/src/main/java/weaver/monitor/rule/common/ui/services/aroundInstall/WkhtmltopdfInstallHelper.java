/*
 * Loads the wkhtmltopdf image on each machine that hosts weaver-convert-topdf-service, and only in
 * the around-container environment. install resolves the deployed service name and gathers the
 * hosting machines. On each one it first ensures Docker is installed, then calls loadImage for
 * "wkhtmltopdf".
 */
package weaver.monitor.rule.common.ui.services.aroundInstall;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.env.EnvHelper;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcUtils;

public class WkhtmltopdfInstallHelper extends BaseInstallHelper {

    public boolean install() {

        try {
            if (!EnvHelper.isAroundContainer()) {
                LogUtil.writeLog("dockerInstall", "", "仅支持周边容器化");
                return false;
            }
            String finalServiceName = MicroServerManager.getInstance().getFinalServiceNameWithOutTid("weaver-convert-topdf-service");
            List<Map<String, Object>> list = MicroServerManager.getInstance().queryByServerNameWithOutTid(finalServiceName);
            if (list == null || list.size() == 0) {
                LogUtil.writeLog("dockerInstall", "", "没有查到weaver-convert-topdf-service服务，不需要安装Wkhtmltopdf");
                // With no hosting machine there is nothing to install, and this is reported as
                // false, the same as a failure.
                return false;
            }
            // The set removes duplicate machine ids, so each host is handled once even if it
            // carries several service rows.
            Set<String> machineIds = list.stream().map(l -> (String) l.get("machineId")).collect(Collectors.toSet());
            for (String machineId : machineIds) {
                MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                String ip = machineInfo.getIp();
                // 进行docker安装，若安装docker不成功，后续的组件都不进行安装
                if (!installDocker(ip)) {
                    LogUtil.writeLog("dockerInstall", "", String.format("[%s] Wkhtmltopdf 安装结果 [%s]", ip, "安装docker失败"));
                    return false;
                }

                boolean succ = installOneWkhtmltopdfOnly(ip);
                // The load result is only written to the log and does not change the true returned
                // below.
                LogUtil.writeLog("dockerInstall", "", String.format("[%s] Wkhtmltopdf 安装结果 [%s]", ip, succ));
            }
            return true;
        }catch (Exception e){
            LogUtil.writeLog("dockerInstall", "", String.format("Wkhtmltopdf 安装异常 [%s]",XcUtils.getExceptionString(e)));
            return false;
        }
    }

    private boolean installOneWkhtmltopdfOnly(String ip) {
        return loadImage(ip,"wkhtmltopdf");
    }
}
