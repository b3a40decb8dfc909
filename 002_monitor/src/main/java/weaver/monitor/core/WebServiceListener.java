/*
 * When the web application starts and the webapp.root system property is unset, this listener
 * calls MonitorPropertyPlaceholderConfigurer.initSystemProp; on shutdown it only prints a message.
 */
package weaver.monitor.core;

import java.io.IOException;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import weaver.monitor.bean.MonitorPropertyPlaceholderConfigurer;

@WebListener
public class WebServiceListener implements ServletContextListener {

    public WebServiceListener() {
    }

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        try {
            String webappsDir = System.getProperty("webapp.root");
            if (webappsDir == null) {
                MonitorPropertyPlaceholderConfigurer.initSystemProp();
            }
        } catch (IOException e) {
            // The IOException is rethrown unchecked because contextInitialized cannot declare it,
            // so a failure stops the context from starting.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        System.out.println("停服务");
    }
}
