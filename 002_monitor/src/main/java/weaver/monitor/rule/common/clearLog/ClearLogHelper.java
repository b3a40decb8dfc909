package weaver.monitor.rule.common.clearLog;

import java.io.File;
import java.util.Calendar;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.log.ServerLogManager;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.RemoteShellUtils;
import weaver.monitor.util.UtilShell;

/**
 * The log clearing of a log-manager row (ServerLogManager), by ClearLogRule on its schedule and
 * by the disk-space warning.
 */
public class ClearLogHelper {

    private static final Logger log = Logger.getLogger(ClearLogHelper.class);
    private static final Logger deleteLog = Logger.getLogger(LoggerType.DELETE_FILE_LOGGER);
    /** how long an agent may take for a row's files */
    private static final long AGENT_TIMEOUT = 120000L;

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
     * blank: all) last modified more than timeDiff milliseconds ago: on the monitor's own machine
     * here, on any other machine through its agent (clearByAgent). Returns false when the machine
     * is unknown, its agent does not answer, the directory is missing, or a file could not be
     * deleted.
     *
     * @param byWarning the clearing comes from a warning rather than the schedule (logged)
     */
    public static boolean doClearLog(ServerLogManager serverLogManager, String machineId, String clearTimeRange,
                                     String fileName, String logPath, Long timeDiff, boolean byWarning) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (machineInfo == null) {
            log.warn("clear log of row {}: no machine {}", serverLogManager.getId(), machineId);
            return false;
        }
        if (!MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            return clearByAgent(serverLogManager, machineInfo, clearTimeRange, fileName, logPath, timeDiff, byWarning);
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
        writeLog(byWarning, logPath, fileName, clearTimeRange, deleted);
        return success;
    }

    /**
     * The clearing of doClearLog on a machine of an agent: the agent runs a find that deletes the
     * files (modified at or before the limit's second) and prints each one deleted, then find's
     * exit code; nothing when the directory is missing.
     */
    private static boolean clearByAgent(ServerLogManager serverLogManager, MachineInfo machineInfo, String clearTimeRange,
                                        String fileName, String logPath, Long timeDiff, boolean byWarning) {
        String dir = UtilShell.shellQuote(logPath);
        String command = "if [ -d " + dir + " ]; then find " + dir + " -maxdepth 1 -type f"
                + (StringUtils.isBlank(fileName) ? "" : " -name " + UtilShell.shellQuote(fileName.trim()))
                + " ! -newermt @" + (System.currentTimeMillis() - timeDiff) / 1000
                + " -delete -printf 'deleted %p\\n' 2>&1; echo \"exit $?\"; fi";
        String output = RemoteShellUtils.executeCommand(command, "clearLog", AGENT_TIMEOUT, machineInfo.getId());
        if (output == null || !output.contains("exit ")) {
            log.warn("clear log of row {}: {} on {} is not a directory or the agent did not answer",
                    serverLogManager.getId(), logPath, machineInfo.getIp());
            return false;
        }
        int deleted = 0;
        for (String line : output.split("\n")) {
            if (line.startsWith("deleted ")) {
                deleteLog.info("delete log file: {} on {}", line.substring("deleted ".length()), machineInfo.getIp());
                deleted++;
            } else if (!line.trim().isEmpty() && !line.startsWith("exit ")) {
                log.warn("clear log of row {} on {}: {}", serverLogManager.getId(), machineInfo.getIp(), line);
            }
        }
        writeLog(byWarning, logPath, fileName, clearTimeRange, deleted);
        return output.trim().endsWith("exit 0");
    }

    private static void writeLog(boolean byWarning, String logPath, String fileName, String clearTimeRange, int deleted) {
        LogUtil.writeLog("ClearMonitorLog", "", String.format("%s清理日志 %s/%s，早于%s：删除%d个文件",
                byWarning ? "告警触发" : "定时", logPath, StringUtils.defaultString(fileName), clearTimeRange, deleted));
    }
}
