package weaver.monitor.core;

import java.util.HashMap;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Service;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.bus.BusExecutable;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.RuleUtil;

@Service
public class StartupHook implements InitializingBean {
    private static final Logger logger = Logger.getLogger(StartupHook.class);

    @Override
    public void afterPropertiesSet() throws Exception {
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
