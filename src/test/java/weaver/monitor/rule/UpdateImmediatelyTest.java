/*
 * Starts an update server as a separate Java process on a free port, serving a rule directory that
 * holds rule-t9 at version 2. It then points UpdaterRule at that server and calls the controller's
 * updateImmediately. The test passes when the controller returns its success text and rule-t9's
 * properties and jar appear under the scan directory, which is deleted afterwards; the process is
 * destroyed after the class.
 */
package weaver.monitor.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.controller.UpdateController;
import weaver.monitor.core.testrule.RuleD;
import weaver.monitor.rule.update.UpdaterRule;

/**
 * /updateImmediately against the update-server stand-in (stubs/update-server), started here.
 */
public class UpdateImmediatelyTest {

    private static Process updateServer;
    private static int port;

    @BeforeClass
    public static void startUpdateServer() throws Exception {
        File rules = new File(MonitorTestContext.RULES, "update-server");
        MonitorTestContext.ruleDir(rules, "rule-t9", "clusterId=rule-t9\nversion=2\n", RuleD.class);
        // Binding port 0 yields a free port, which is released at once so the server process can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The .java source is run directly by the JVM's single-file launcher, and inheritIO routes
        // its output into the test log.
        updateServer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/update-server/UpdateServer.java", String.valueOf(port), rules.getPath()).inheritIO().start();
        // Tries to connect every 100 ms until the server listens, rethrowing the last error after
        // about 30 s.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (i > 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopUpdateServer() {
        updateServer.destroy();
    }

    @Test
    public void newerPackageLandsInTheScanPath() throws Exception {
        ApplicationContext context = MonitorTestContext.get();
        // serverUrl is set by reflection so the rule talks to the local server.
        ReflectionTestUtils.setField(context.getBean(UpdaterRule.class), "serverUrl", "http://127.0.0.1:" + port + "/");
        File landed = new File(MonitorTestContext.SCAN, "rule-t9");
        try {
            // An empty parameter map is enough, and the data must be exactly the controller's
            // success text.
            assertEquals("更新成功，已获取服务端文件", context.getBean(UpdateController.class).updateImmediately(Collections.emptyMap()).getData());
            assertTrue(new File(landed, "rule.properties").isFile());
            assertTrue(new File(landed, "rule-t9.jar").isFile());
        } finally {
            FileUtils.deleteDirectory(landed);
        }
    }
}
