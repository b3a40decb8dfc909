package weaver.monitor.async.service;

import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

import weaver.monitor.core.MonitorConfig;
import weaver.monitor.log.Logger;

/**
 * Background work started by FileSync at start-up.
 */
@Service
public class AsyncService {

    private static final Logger logger = Logger.getLogger(AsyncService.class);

    /**
     * Writes the runtime settings held by MonitorConfig back to config/env.properties.
     */
    @Async
    public void executeAsyncTask() {
        MonitorConfig.saveEnvFile();
        logger.info("env.properties synced");
    }
}
