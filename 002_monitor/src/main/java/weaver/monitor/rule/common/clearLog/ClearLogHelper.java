package weaver.monitor.rule.common.clearLog;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Calendar;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.log.ServerLogManager;
import weaver.monitor.rule.common.ui.util.LogUtil;

/**
 * The log clearing of a log-manager row (ServerLogManager), by ClearLogRule on its schedule and
 * by the disk-space warning.
 */
public class ClearLogHelper {

    private static final Logger log = Logger.getLogger(ClearLogHelper.class);
    private static final Logger deleteLog = Logger.getLogger(LoggerType.DELETE_FILE_LOGGER);

    /**
     * A range or cycle ("12h", "7d", "2w", "1m"; a bare number counts days) against now: with next
     * false its length in milliseconds back from now (files older than now minus it are cleared),
     * with next true the time one cycle after now.
     */
    public static Long parseTimeDiff(String range, Long now, boolean next) {
        String text = StringUtils.trimToEmpty(range);
        char unit = text.isEmpty() ? 'd' : Character.toLowerCase(text.charAt(text.length() - 1));
        String number = Character.isDigit(unit) ? text : text.substring(0, text.length() - 1);
        int amount = Integer.parseInt(number.trim());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        int sign = next ? 1 : -1;
        switch (unit) {
            case 'h':
                calendar.add(Calendar.HOUR_OF_DAY, sign * amount);
                break;
            case 'w':
                calendar.add(Calendar.DAY_OF_MONTH, sign * amount * 7);
                break;
            case 'm':
                calendar.add(Calendar.MONTH, sign * amount);
                break;
            default:
                if (unit != 'd' && !Character.isDigit(unit)) {
                    throw new IllegalArgumentException("unknown time unit: " + range);
                }
                calendar.add(Calendar.DAY_OF_MONTH, sign * amount);
        }
        return next ? calendar.getTimeInMillis() : now - calendar.getTimeInMillis();
    }

    /**
     * Deletes, on the machine machineId, the files in logPath whose names match fileName (* and ?;
     * blank: all) last modified more than timeDiff milliseconds ago. Returns false when the
     * machine is unknown or not this one (the agents' machines are not reached from here), the
     * directory is missing, or a file could not be deleted.
     *
     * @param byWarning the clearing comes from a warning rather than the schedule (logged)
     */
    public static boolean doClearLog(ServerLogManager serverLogManager, String machineId, String clearTimeRange,
                                     String fileName, String logPath, Long timeDiff, boolean byWarning) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (machineInfo == null || !isThisMachine(machineInfo.getIp())) {
            log.warn("clear log of row {}: machine {} is not this machine", serverLogManager.getId(), machineId);
            return false;
        }
        File dir = new File(logPath);
        File[] files = dir.listFiles(File::isFile);
        if (files == null) {
            log.warn("clear log of row {}: {} is not a directory", serverLogManager.getId(), logPath);
            return false;
        }
        long limit = System.currentTimeMillis() - timeDiff;
        boolean success = true;
        int deleted = 0;
        for (File file : files) {
            if ((StringUtils.isBlank(fileName) || FilenameUtils.wildcardMatch(file.getName(), fileName.trim()))
                    && file.lastModified() < limit) {
                if (file.delete()) {
                    deleteLog.info("delete log file: {}", file.getAbsolutePath());
                    deleted++;
                } else {
                    success = false;
                }
            }
        }
        LogUtil.writeLog("ClearMonitorLog", "", String.format("%s清理日志 %s/%s，早于%s：删除%d个文件",
                byWarning ? "告警触发" : "定时", logPath, StringUtils.defaultString(fileName), clearTimeRange, deleted));
        return success;
    }

    private static boolean isThisMachine(String ip) {
        try {
            InetAddress address = InetAddress.getByName(ip);
            return address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null;
        } catch (Exception e) {
            return false;
        }
    }
}
