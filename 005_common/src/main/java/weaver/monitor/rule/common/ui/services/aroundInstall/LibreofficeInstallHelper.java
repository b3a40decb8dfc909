/*
 * Runs a LibreOffice container on every machine that hosts weaver-prints-service, and only in the
 * around-container environment. install gathers the distinct hosting machines, makes sure Docker
 * is on each, and calls installOneLibreofficeOnly. That method resolves an install directory and
 * skips hosts where the container already answers a version query. Otherwise it loads the image,
 * recreates the "libreoffice" container with a mounted working directory and a published port, and
 * checks it with the same version query. getInstallPath supplies the host directory from
 * configuration, with fallbacks.
 */
package weaver.monitor.rule.common.ui.services.aroundInstall;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.env.EnvHelper;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.LinuxOP;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;

public class LibreofficeInstallHelper extends BaseInstallHelper {

    public boolean install() {

        try {
            if (!EnvHelper.isAroundContainer()) {
                LogUtil.writeLog("dockerInstall", "", "仅支持周边容器化");
                return false;
            }
            String finalServiceName = MicroServerManager.getInstance().getFinalServiceNameWithOutTid("weaver-prints-service");
            List<Map<String, Object>> list = MicroServerManager.getInstance().queryByServerNameWithOutTid(finalServiceName);
            if (list == null || list.size() == 0) {
                LogUtil.writeLog("dockerInstall", "", "没有查到weaver-prints-service服务，不需要安装libeoffice");
                return false;
            }
            Set<String> machineIds = list.stream().map(l -> (String) l.get("machineId")).collect(Collectors.toSet());
            for (String machineId : machineIds) {
                MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                String ip = machineInfo.getIp();
                // 进行docker安装，若安装docker不成功，后续的组件都不进行安装
                if (!installDocker(ip)) {
                    LogUtil.writeLog("dockerInstall", "", String.format("[%s] libreoffice 安装结果 [%s]", ip, "安装docker失败"));
                    return false;
                }

                boolean succ = installOneLibreofficeOnly(ip);
                // Only logged, so install returns true even when a machine's final container check
                // fails.
                LogUtil.writeLog("dockerInstall", "", String.format("[%s] libreoffice 安装结果 [%s]", ip, succ));
            }
            return true;
        }catch (Exception e){
            LogUtil.writeLog("dockerInstall", "", String.format("libreoffice 安装异常 [%s]",XcUtils.getExceptionString(e)));
            return false;
        }
    }


    private boolean installOneLibreofficeOnly(String ip) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        String machineId = machineInfo.getId();
        String installPath = getInstallPath(machineId);
        if (StringUtils.isBlank(installPath)){
            LogUtil.writeLog("dockerInstall", "", String.format("安装[%s] libreoffice 未查询到安装位置", ip));
            return false;
        }
        LogUtil.writeLog("dockerInstall", "", String.format("开始安装[%s] 位置[%s] libreoffice ", ip,installPath));
        LogUtil.writeLog("dockerInstall", "", String.format("开始检测[%s] 位置[%s] libreoffice ", ip,installPath));
        String check = "docker exec libreoffice  /opt/libreoffice5.4/program/soffice --version";
        XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip,check);
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 位置[%s] libreoffice 安装检测结果[%s]", ip,installPath,result.getResult()));
        String s = result.getResult();
        // The version query counts as installed only when the output names LibreOffice and Docker
        // did not report the container missing; the same test decides success at the end.
        if (StringUtils.isNotBlank(s) && s.contains("LibreOffice") && !s.contains("No such container")) {
            LogUtil.writeLog("dockerInstall", "", String.format("[%s] 位置[%s] libreoffice 已安装过，跳过安装 ", ip,installPath));
            return true;
        }
        // Its result is only logged, so a failure here does not stop the install.
        String mkdir = "mkdir -p "+installPath;
        result = XcShellUtils.doLinuxShellRemote2(ip,mkdir);
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] 位置[%s] libreoffice 创建安装位置结果[%s] ", ip,installPath,result.isSuccess()));
        // A failed image load stops this host before any container is removed or started.
        boolean loadResult = loadImage(ip,"libreoffice");
        LogUtil.writeLog("dockerInstall", "", String.format("[%s] libreoffice 加载镜像结果[%s] ", ip,loadResult));
        if (!loadResult) {
            return false;
        }

        String cmd = "docker run --restart=always --name libreoffice --privileged -v [installPath]/workingdir:/opt/libreoffice5.4/workingdir -p [serverPort]:8100 -itd reg.images.example/e10/[imageName]:[imageTag]";
        // ARM hosts run the image by bare name and tag, without the registry path used on other
        // hosts.
        if (MiddlewareContext.isArm(ip)){
            cmd = "docker run --restart=always --name libreoffice --privileged -v [installPath]/workingdir:/opt/libreoffice5.4/workingdir -p [serverPort]:8100 -itd [imageName]:[imageTag]";
        }
        Map<String, String> imageInfo = getImageInfo("libreoffice", machineId);
        String imageName = imageInfo.get("imageName");
        String imageTag = imageInfo.get("imageTag");
        // A result of 0 falls back to 8100. Example: installPath "/data/libreoffice" and port 8100
        // give "-v /data/libreoffice/workingdir:/opt/libreoffice5.4/workingdir -p 8100:8100";
        // inside the container the service always listens on 8100.
        int serverPort = LinuxOP.getAvailablePort(ip,8100);
        if (serverPort == 0){
            serverPort = 8100;
        }

        cmd = cmd.replace("[installPath]",installPath).replace("[serverPort]",serverPort+"").replace("[imageName]",imageName).replace("[imageTag]",imageTag);
        writeLog("dockerInstall", "", "开始执行命令：" + cmd);

        // The working directory is created and set to 755 before the run so the bind mount points
        // at an existing directory. Both outputs are joined only for logging.
        String mkdirResult = doLinux(machineId,"mkdir -p "+installPath+"/workingdir","");
        mkdirResult = mkdirResult + doLinux(machineId,"chmod -R 755 "+installPath+"/workingdir","");
        LogUtil.writeLog("dockerInstall", "", String.format("创建安装路径[%s] libreoffice结果[%s]  ", ip,mkdirResult));
        // The container name is fixed, so any existing "libreoffice" container is force-removed
        // first; without this, docker run would fail on the name conflict.
        String delResult = doLinux(machineId,"docker rm -f libreoffice","");
        LogUtil.writeLog("dockerInstall", "", String.format("删除[%s] libreoffice结果[%s]  ", ip,delResult));
        String runResult = doLinux(machineId,cmd,"");
        LogUtil.writeLog("dockerInstall", "", String.format("启动[%s] libreoffice结果[%s]  ", ip,runResult));
        String checkResult = doLinux(machineId,check,"");
        LogUtil.writeLog("dockerInstall", "", String.format("检测[%s] libreoffice结果[%s]  ", ip,checkResult));
        if (StringUtils.isNotBlank(checkResult) &&
                checkResult.contains("LibreOffice") &&
                !checkResult.contains("No such container")) {
            return true;
        }
        return false;
    }
    /**
     * Resolution order: first the libreoffice_install_path setting, used as is. If that is blank,
     * e10_install_path from the install config, then from the install properties file, with
     * "libreoffice" appended. If both are blank, a "libreoffice" directory beside the monitor
     * directory.
     */
    private String getInstallPath(String machineId){
        String libreofficePath = InstallConfigUtil.getConfig("libreoffice_install_path");
        if (StringUtils.isBlank(libreofficePath)) {
            String path = InstallConfigUtil.getConfig("e10_install_path");
            if (StringUtils.isBlank(path)){
                path = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH,"e10_install_path");
            }
            if (StringUtils.isNotBlank(path)){
                libreofficePath = path + File.separator + "libreoffice";
            }else{
                // 未配置安装路径时，放在监控目录的上一级
                String monitorPath = getMonitorPath(machineId);
                // Example: a monitor path "/opt/monitor" yields "/opt/libreoffice".
                libreofficePath = new File(monitorPath).getParentFile().getAbsolutePath() + File.separator + "libreoffice";
            }
        }
        return libreofficePath;
    }
}
