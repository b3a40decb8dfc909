package weaver.monitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.websocket.server.ServerContainer;

import org.apache.commons.io.FileUtils;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The monitor's Spring context, started once per test JVM from its own configuration on the home
 * the build lays out under target/e-monitor (surefire sets webapp.root), as the web application does.
 * The rule scanner and loader look at target/test-rules and are not scheduled to run during the
 * tests (tests run them). Before the start the machine-start mark of restartStatus.sh is set. The
 * context is never closed (SafeShutDown would end the JVM).
 */
public class MonitorTestContext {

    public static final File RULES = new File("target/test-rules").getAbsoluteFile();
    public static final File SCAN = new File(RULES, "scanRule");
    public static final File SCANNED = new File(RULES, "scannedRule");

    private static XmlWebApplicationContext context;

    public static synchronized XmlWebApplicationContext get() throws IOException {
        if (context == null) {
            // the machine-start mark of restartStatus.sh (StartupHook)
            FileUtils.writeStringToFile(new File(System.getProperty("monitor.startLog")), "1", StandardCharsets.UTF_8);
            FileUtils.deleteDirectory(RULES);
            System.setProperty("core.scanRule.scanPath", SCAN.getPath());
            System.setProperty("core.scanRule.scannedPath", SCANNED.getPath());
            System.setProperty("core.scanRule.delay", "86400000");
            System.setProperty("core.loadRule.delay", "86400000");
            MockServletContext servletContext = new MockServletContext();
            // the websocket container that Jetty provides to the web application
            servletContext.setAttribute(ServerContainer.class.getName(), Proxy.newProxyInstance(
                    MonitorTestContext.class.getClassLoader(), new Class<?>[]{ServerContainer.class}, (p, m, a) -> null));
            context = new XmlWebApplicationContext();
            context.setServletContext(servletContext);
            context.setConfigLocation("classpath:spring/applicationContext.xml");
            context.refresh();
            forgetTestPackages();
        }
        return context;
    }

    /**
     * Drops the test packages from RULE_CONFIG, so that the monitor started on the same home does
     * not bring them back.
     */
    public static void forgetTestPackages() {
        context.getBean(org.springframework.jdbc.core.JdbcTemplate.class)
                .update("DELETE FROM RULE_CONFIG WHERE CLUSTER_DIR_PATH LIKE ?", RULES.getPath() + "%");
    }

    /**
     * A rule directory parent/name: rule.properties with the text, and (when classes are given) a
     * jar of these compiled classes.
     */
    public static File ruleDir(File parent, String name, String properties, Class<?>... classes) throws IOException {
        File dir = new File(parent, name);
        dir.mkdirs();
        Files.write(new File(dir, "rule.properties").toPath(), properties.getBytes(StandardCharsets.UTF_8));
        if (classes.length > 0) {
            try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, name + ".jar")))) {
                for (Class<?> c : classes) {
                    String entry = c.getName().replace('.', '/') + ".class";
                    jar.putNextEntry(new ZipEntry(entry));
                    jar.write(Files.readAllBytes(new File(c.getProtectionDomain().getCodeSource().getLocation().getPath(), entry).toPath()));
                    jar.closeEntry();
                }
            }
        }
        return dir;
    }
}
