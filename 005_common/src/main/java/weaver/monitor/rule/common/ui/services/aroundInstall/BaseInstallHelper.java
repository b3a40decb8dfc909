/*
 * Makes Docker and a component's image available on a target host for the installers that extend
 * this class. loadImage finds the package, image name and tag for a server name, and confirms the
 * Docker daemon answers. It skips hosts whose "docker images" list already has that name and tag.
 * Otherwise it runs "docker load" locally on the master monitor machine, or on the remote host
 * after copying the package there. installDocker installs Docker only when it is missing and the
 * remote user is root.
 */
package weaver.monitor.rule.common.ui.services.aroundInstall;

import java.io.File;
import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.ui.helper.DockerInstallHelper;
import weaver.monitor.rule.common.ui.services.InstallAroundContainerService;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.rule.common.util.XcShellUtils;

public class BaseInstallHelper extends InstallAroundContainerService {
    public boolean loadImage(String ip, String serverName) {
        try {
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
            String machineId = machineInfo.getId();
            // 根据配置文件,获取相应的镜像包,镜像名称
            // 有本机直接执行,没有时 scp 到相应服务器执行

            Map<String, String> imageInfo = getImageInfo(serverName, machineId);
            // A null lookup means there are no image settings for this server name on this
            // machine, so nothing can be loaded.
            if (imageInfo == null) {
                LogUtil.writeLog("dockerInstall", "", String.format("[%s] 加载镜像[%s] 失败，请查看install.log", ip,serverName));
                return false;

            }
            String checkDockerResult = XcShellUtils.doLinuxShellRemote(ip, "docker ps");
            // "docker ps" prints a header with a COMMAND column whenever the daemon responds, so
            // any other output, such as a command-not-found message, is treated as Docker being
            // absent.
            if (!checkDockerResult.contains("COMMAND")){
                LogUtil.writeLog("dockerInstall", "", ip+"未安装docker");
                return false;
            }

            String imagePackage = imageInfo.get("imagePackage");
            String imageName = imageInfo.get("imageName");
            String imageTag = imageInfo.get("imageTag");

            String checkResult = XcShellUtils.doLinuxShellRemote(ip, "docker images");
            // Name and tag are matched together per listed image: the REPOSITORY column is the
            // name, with or without a registry prefix, and the TAG column is the tag.
            boolean imageLoaded = false;
            for (String line : checkResult.split("\\r?\\n")) {
                String[] columns = line.trim().split("\\s+");
                // Example: for imageName "libreoffice" and tag "1.0", a row "reg/e10/libreoffice
                // 1.0 ..." matches through the "/" suffix rule, while "libreoffice 0.9 ..." does
                // not; the header row matches only if the tag is literally "TAG".
                if (columns.length > 1 && columns[1].equals(imageTag)
                        && (columns[0].equals(imageName) || columns[0].endsWith("/" + imageName))) {
                    imageLoaded = true;
                }
            }
            if (imageLoaded) {
                LogUtil.writeLog("dockerInstall", "", String.format("[%s] [%s] 已加载过镜像，跳过镜像加载", ip, serverName));
                return true;
            }
            String previousPath = getImageDir(machineId);
            String packagePath = previousPath + imagePackage;
            LogUtil.writeLog("dockerInstall", "", String.format("[%s]开始加载镜像[%s]", ip,packagePath));
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            String load = "";
            // On the master monitor the package is read straight from the local image directory.
            // Any other machine first gets the package copied into its own "images" directory, and
            // the load command points at that copy.
            if (masterMonitor) {
                // 本机执行
                load = "docker load -i " + packagePath;
            } else {
                String dest = getPackagePath(machineId) + "images";
                load = "docker load -i " + dest + File.separator + imagePackage;
                // 分发docker镜像压缩包
                sendFile(machineId, imagePackage, previousPath, dest);
            }
            writeLog("dockerInstall", "", ip + "开始执行命令：" + load);
            String result = doLinux(machineId, load, "");
            // docker load reports "Loaded image" on success, so blank output or output without
            // that text counts as failure.
            if (StringUtils.isBlank(result) || !result.contains("Loaded image")) {
                LogUtil.writeLog("dockerInstall", "", String.format("[%s] 加载镜像 [%s]失败",ip,imagePackage));
                return false;
            }

            LogUtil.writeLog("dockerInstall", "", String.format("[%s] 执行结果 [%s]",ip,result));
            return true;
        } catch (Exception e) {
            writeErrorLog("dockerInstall", "加载镜像发生异常，原因：", e);
            return false;
        }

    }
    public boolean installDocker(String ip){
        DockerInstallHelper dockerInstallHelper = new DockerInstallHelper();
        if (dockerInstallHelper.checkDockerInstall(ip)){
            return true;
        }
        String whoAmI = XcShellUtils.whoAmI(ip);
        // Installation is tried only when the remote user is exactly "root"; any other user fails
        // without an attempt.
        if (!StringUtils.equals(whoAmI,"root")){
            LogUtil.writeLog("dockerInstall", "", ip+"未安装docker,且非root用户,无法安装docker");
            return false;
        }
        boolean succ = dockerInstallHelper.installDocker(ip);
        if (!succ){
            LogUtil.writeLog("dockerInstall", "", ip+"安装docker失败");
            return false;
        }
        return true;
    }

}
