package weaver.monitor.rule.common.ui.helper;

import java.io.File;
import java.util.Collections;

import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcShellUtils;

/**
 * Checks and installs docker on a machine (through ansible, XcShellUtils). The install takes the
 * static docker package package/docker/docker.tgz of the monitor: its binaries into /usr/bin, then
 * starts the engine.
 */
public class DockerInstallHelper {

    static final String DOCKER_PACKAGE = InstallConstant.PACKAGE_PATH + "docker" + File.separator + "docker.tgz";

    /**
     * Whether docker answers on the machine ip (docker -v gives its version).
     */
    public boolean checkDockerInstall(String ip) {
        String version = XcShellUtils.doLinuxShellRemote(ip, "docker -v");
        return version != null && version.contains("Docker version");
    }

    public boolean installDocker(String ip) {
        if (!new File(DOCKER_PACKAGE).isFile()) {
            LogUtil.writeLog("dockerInstall", "", "docker安装包不存在: " + DOCKER_PACKAGE);
            return false;
        }
        String dest = "/tmp/docker-install";
        HttpClient.postUpdateSecurity(ip, true, dest, Collections.singletonList(DOCKER_PACKAGE));
        String result = XcShellUtils.doLinuxShellRemote(ip, "tar -xzf " + dest + "/docker.tgz -C /usr/bin --strip-components=1"
                + " && (systemctl start docker || (nohup dockerd > /var/log/dockerd.log 2>&1 &))");
        LogUtil.writeLog("dockerInstall", "", ip + " 安装docker结果: " + result);
        return checkDockerInstall(ip);
    }
}
