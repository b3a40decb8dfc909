package weaver.monitor.rule.common.warn;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

/**
 * Starts the warning consumers with the monitor, once its Spring context is ready.
 */
@Component
public class WarningConsumerStarter implements ApplicationListener<ContextRefreshedEvent> {

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        WarningConsumer.start();
    }
}
