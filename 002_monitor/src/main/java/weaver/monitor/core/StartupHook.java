package weaver.monitor.core;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Service;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.bus.BusExecutable;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.RuleUtil;

@Service
public class StartupHook implements InitializingBean {
    private static final Logger logger = Logger.getLogger(StartupHook.class);

    /**
     * restartStatus.sh (written by InitEnv, run by the @reboot line of /etc/crontab) writes 1 here
     * when the machine has started; the system property monitor.startLog names another file.
     */
    static final String START_LOG = System.getProperty("monitor.startLog", "/tmp/start.log");

    /**
     * After a machine start the managed application is restarted through the bus rule; the mark is
     * set back to 0 so that a later start of the monitor alone does not restart it again.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        File startLog = new File(START_LOG);
        if (startLog.isFile() && "1".equals(FileUtils.readFileToString(startLog, StandardCharsets.UTF_8).trim())) {
            FileUtils.writeStringToFile(startLog, "0", StandardCharsets.UTF_8);
            Thread restart = new Thread(new RestartTask(), "startup-hook-restart");
            restart.setDaemon(true);
            restart.start();
        }
    }

    /**
     * Waits 20 s, then asks the highest-priority bus rule to restart the app and logs the result
     * as JSON. Any error is only logged.
     */
    private class RestartTask implements Runnable {

        @Override
        public void run() {
            try {
                Thread.sleep(20 * 1000);
                logger.info("restart ecology app start...");
                BusExecutable busRule = RuleUtil.getHighPriorityBusRule();
                Object result = busRule.restartResin(new HashMap<>());
                logger.info("restart ecology app end, result: {}", JsonUtil.toJson(result));
            } catch (Throwable t) {
                logger.error("StartupHook error", t);
            }
        }

    }
}
