package weaver.monitor;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import javax.websocket.server.ServerContainer;

import org.apache.commons.io.FileUtils;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The monitor's Spring context, started once per test JVM from its own configuration on the home
 * under target/home, as the web application does (a second context would bind the agents' port
 * again). Before the start the machine-start mark of restartStatus.sh is set (StartupHook). The
 * context is never closed: closing it runs SafeShutDown, which ends the JVM.
 */
public final class TestMonitor {

    private static XmlWebApplicationContext context;

    private TestMonitor() {
    }

    public static synchronized XmlWebApplicationContext context() throws Exception {
        if (context == null) {
            FileUtils.writeStringToFile(new File(System.getProperty("monitor.startLog")), "1", StandardCharsets.UTF_8);
            MockServletContext servletContext = new MockServletContext();
            // the websocket container that Jetty provides to the web application
            servletContext.setAttribute(ServerContainer.class.getName(), Proxy.newProxyInstance(
                    TestMonitor.class.getClassLoader(), new Class<?>[]{ServerContainer.class}, (p, m, a) -> null));
            XmlWebApplicationContext ctx = new XmlWebApplicationContext();
            ctx.setServletContext(servletContext);
            ctx.setConfigLocation("classpath:spring/applicationContext.xml");
            ctx.refresh();
            context = ctx;
        }
        return context;
    }
}
