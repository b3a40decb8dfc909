package weaver.monitor;

import java.lang.reflect.Proxy;

import javax.websocket.server.ServerContainer;

import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The monitor's Spring context for the tests, started once per JVM from the monitor's own
 * configuration, on the home that the build lays out under target/home (surefire sets webapp.root),
 * as the web application does. It is never closed: closing it runs SafeShutDown, which ends the JVM.
 */
public class MonitorContext {

    private static XmlWebApplicationContext context;

    public static synchronized XmlWebApplicationContext get() {
        if (context == null) {
            MockServletContext servletContext = new MockServletContext();
            // the websocket container that Jetty provides to the web application
            servletContext.setAttribute(ServerContainer.class.getName(), Proxy.newProxyInstance(
                    MonitorContext.class.getClassLoader(), new Class<?>[]{ServerContainer.class}, (p, m, a) -> null));
            XmlWebApplicationContext ctx = new XmlWebApplicationContext();
            ctx.setServletContext(servletContext);
            ctx.setConfigLocation("classpath:spring/applicationContext.xml");
            ctx.refresh();
            context = ctx;
        }
        return context;
    }
}
