package weaver.monitor.rule.common.base.helper;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.rule.common.util.RemoteShellUtils;
import weaver.monitor.util.UtilShell;

/**
 * NFS mounts of a machine, read and repaired through its agent: whether a local path is mounted,
 * whether /etc/fstab mounts it at boot, adding its fstab line, mount -a.
 */
public class NfsCheckHelper {

    private static final long TIMEOUT = 60 * 1000L;

    /**
     * Whether the fstab line mounts the local path (its second field).
     */
    public static boolean checkContain(String lineContent, String localPath) {
        String[] fields = StringUtils.trimToEmpty(lineContent).split("\\s+");
        return fields.length > 1 && trimSlash(fields[1]).equals(trimSlash(localPath));
    }

    /**
     * @param fstab the fstab text to look in; null reads /etc/fstab of the machine
     */
    public static CheckAutoMountResult checkAutoMount(String localPath, MachineInfo machineInfo, Object fstab) {
        String content = fstab != null ? String.valueOf(fstab)
                : RemoteShellUtils.executeCommand("cat /etc/fstab", "nfsCheckFstab", TIMEOUT, machineInfo.getId());
        CheckAutoMountResult rs = new CheckAutoMountResult();
        rs.setAutoMountStatus(0);
        for (String line : StringUtils.defaultString(content).split("\\r?\\n")) {
            String trimmed = line.trim();
            if (!trimmed.startsWith("#") && trimmed.contains("nfs") && checkContain(trimmed, localPath)) {
                rs.setAutoMountStatus(1);
                rs.setLineContent(trimmed);
            }
        }
        return rs;
    }

    public static String writeFstab(String machineId, String lineContent) {
        String quoted = UtilShell.shellQuote(lineContent);
        return RemoteShellUtils.executeCommand("grep -qxF " + quoted + " /etc/fstab || echo " + quoted + " >> /etc/fstab",
                "nfsWriteFstab", TIMEOUT, machineId);
    }

    public static String autoMount(String machineId) {
        return RemoteShellUtils.executeCommand("mount -a 2>&1", "nfsMountAll", TIMEOUT, machineId);
    }

    /**
     * nfsStatus 1 when an NFS file system is mounted on the local path, else 0.
     */
    public static CheckMountResult check(String localPath, MachineInfo machineInfo, boolean detail) {
        String mounts = RemoteShellUtils.executeCommand("mount -t nfs,nfs4 2>/dev/null", "nfsCheckMount", TIMEOUT, machineInfo.getId());
        CheckMountResult rs = new CheckMountResult();
        rs.nfsStatus = 0;
        for (String line : StringUtils.defaultString(mounts).split("\\r?\\n")) {
            if (line.contains(" on " + trimSlash(localPath) + " ")) {
                rs.nfsStatus = 1;
                if (detail) {
                    rs.mountLine = line.trim();
                }
            }
        }
        return rs;
    }

    private static String trimSlash(String path) {
        String p = StringUtils.trimToEmpty(path);
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    @Data
    public static class CheckAutoMountResult {
        private Integer autoMountStatus;
        private String lineContent;
    }

    public static class CheckMountResult {
        public Integer nfsStatus;
        public String mountLine;
    }
}
