/*
 * Starts an embedded Jetty server on a loopback port with the monitor's Spring context, its
 * security filter chain, a DispatcherServlet and Jasper's JSP servlet, then fetches two pages over
 * HTTP with an admin token. The first request checks that the pid view prints this JVM's process
 * id. The second checks that the page view's rendered JSP contains the text /imserver/. The server
 * is stopped in a finally block, so a failed assertion does not leave it listening.
 */
package weaver.monitor.springSecrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.jsp.JspFactory;

import org.apache.commons.io.IOUtils;
import org.apache.jasper.runtime.JspFactoryImpl;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.jsp.JettyJspServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.servlet.DispatcherServlet;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.util.JwtUtil;

/**
 * The views render in Jetty with its JSP engine (MockMvc renders none): a request passes the
 * monitor's security chain (its firewall) and DispatcherServlet, as web.xml installs them, and is
 * forwarded to the view's JSP of the web application.
 */
public class JspViewsInJettyTest {

    @Test
    public void pagesRenderTheirJsp() throws Exception {
        WebApplicationContext context = MonitorTestContext.get();
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // The webapp path is relative, so the JSP files are found only when the test runs from the
        // directory that contains 002_monitor.
        handler.setResourceBase("002_monitor/src/main/webapp");
        handler.setClassLoader(getClass().getClassLoader());
        // Jasper's runtime needs a default JspFactory before any JSP is compiled or run.
        JspFactory.setDefaultFactory(new JspFactoryImpl());
        // Jasper looks up an InstanceManager under this attribute name to create instances for the
        // compiled pages.
        handler.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        // A scratch directory where Jasper writes the classes it generates from the JSPs.
        handler.setAttribute("javax.servlet.context.tempdir", Files.createTempDirectory("jsp").toFile());
        // The security chain sees only REQUEST dispatches, so a controller's forward to a JSP is
        // not filtered a second time.
        handler.addFilter(new FilterHolder(new DelegatingFilterProxy("springSecurityFilterChain", context)), "/*",
                EnumSet.of(DispatcherType.REQUEST));
        DispatcherServlet dispatcher = new DispatcherServlet();
        dispatcher.setApplicationContext(context); // given, so not closed when Jetty stops
        handler.addServlet(new ServletHolder(dispatcher), "/");
        // The DispatcherServlet on / would take every path, but the more specific *.jsp mapping
        // sends forwarded JSP paths to Jasper.
        handler.addServlet(JettyJspServlet.class, "*.jsp");
        // Port 0 lets the OS pick a free port, which is read back from the connector below.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.setHandler(handler);
        server.start();
        try {
            String base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
            String token = "token=" + JwtUtil.createJWT("admin");
            // The runtime name has the form pid@host on common JVMs, so the part before @ is the
            // process id the page should print.
            String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
            assertEquals(pid, IOUtils.toString(new URL(base + "pid?code=YJSHPI&" + token), StandardCharsets.UTF_8).trim());
            assertTrue(IOUtils.toString(new URL(base + "page?" + token), StandardCharsets.UTF_8).contains("/imserver/"));
        } finally {
            server.stop();
        }
    }
}
