package weaver.monitor.rule.common.scanRobot;

import cn.hutool.core.date.DateUtil;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.RemoteShellUtils;

/**
 * Checks on scanned servers; createJstak dumps the thread stacks of a server's java process.
 */
public class ScanCheckService {

    private static final Logger logger = Logger.getLogger(ScanCheckService.class);

    private static final long TIMEOUT = 60 * 1000L;

    /**
     * Writes {@code jstack <pid>} of the server's process into
     * {@code <server dir>/jstack/<server name>_<yyyyMMddHHmmss>.txt} on the server's machine
     * (through its agent, or here for the monitor's own machine). Without a pid (rows of server_info
     * have none) the server's java process is the one whose command line holds the server directory.
     *
     * @return the path of the file; null when the server has no directory or machine
     */
    public String createJstak(ServerInfo serverInfo) {
        String dir = StringUtils.defaultIfBlank(serverInfo.getServerDir(), serverInfo.getInstallPath());
        if (dir == null || serverInfo.getMachineInfo() == null) {
            logger.warn("no directory or machine for a jstack of {}", serverInfo.getServerName());
            return null;
        }
        dir = dir.replace("\\", "/");
        String jstackDir = dir + "/jstack";
        String file = jstackDir + "/" + serverInfo.getServerName() + "_" + DateUtil.format(new Date(), "yyyyMMddHHmmss") + ".txt";
        String pid = serverInfo.getPid() != null ? String.valueOf(serverInfo.getPid())
                : "$(ps -eo pid,cmd | grep -w -- '" + dir + "' | grep java | grep -v grep | awk '{print $1}' | head -n 1)";
        String command = "pid=" + pid + "; [ -n \"$pid\" ] && mkdir -p '" + jstackDir + "' && jstack $pid > '" + file + "' 2>&1";
        RemoteShellUtils.executeCommand(command, "autojstack", TIMEOUT, serverInfo.getMachineInfo().getId());
        return file;
    }
}
