/*
 * Spring component that calls AsyncService.executeAsyncTask once, during its own initialization,
 * right after the service is injected.
 */
package weaver.monitor.core;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import weaver.monitor.async.service.AsyncService;

@Component
public class FileSync {
    private static final Logger log = LoggerFactory.getLogger(FileSync.class);

    @Autowired
    private AsyncService asyncMethodService;

    @PostConstruct
    private void init() {
        asyncMethodService.executeAsyncTask();
    }

}
