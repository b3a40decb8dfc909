package weaver.monitor.infracore.logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The upgrade's own log: each line goes to the log4j logger "weaver.monitor.upgrade" and to
 * upgrade_yyyy-MM-dd.log in the log directory of the upgrade files (upgradeFilePath/log).
 */
public class UpgradeLogger {

    private static final Logger logger = LogManager.getLogger("weaver.monitor.upgrade");

    public static File logDir() {
        return new File(System.getProperty("upgradeFilePath", "upgrade"), "log");
    }

    public void info(String message) {
        info(message, false);
    }

    /**
     * @param error the line reports an error
     */
    public void info(String message, boolean error) {
        if (error) {
            logger.error(message);
        } else {
            logger.info(message);
        }
        Date now = new Date();
        File file = new File(logDir(), "upgrade_" + new SimpleDateFormat("yyyy-MM-dd").format(now) + ".log");
        append(file, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now) + (error ? " [ERROR] " : " [INFO] ") + message);
    }

    /**
     * Appends the line to the file.
     */
    public static synchronized void append(File file, String line) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            logger.warn("写升级日志失败: " + file + " " + e.getMessage());
        }
    }
}
