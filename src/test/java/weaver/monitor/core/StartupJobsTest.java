/*
 * Checks what the monitor's start leaves behind: the self-upgrade script under the web app root,
 * the tomcatUpgrade3 setting, and the machine-start mark in StartupHook.START_LOG. It also runs
 * StartupHook's restart task, which must go through a bus rule loaded from a test package.
 * Starting the shared context in @BeforeClass is what produces the script and the mark.
 */
package weaver.monitor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.core.testrule.BusRule;
import weaver.monitor.rule.common.util.MonitorUpgradeUtils;
import weaver.monitor.rule.scan.LoaderRule;
import weaver.monitor.rule.scan.ScannerRule;

/**
 * What the start leaves behind: the self-upgrade script for this home (InitEnv ->
 * MonitorUpgradeUtils.createShell) and the machine-start mark taken by StartupHook, whose restart goes
 * through the bus rule.
 */
public class StartupJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        // Starting the context runs the startup jobs whose results the tests read.
        MonitorTestContext.get();
    }

    @Test
    public void selfUpgradeScriptIsWrittenForThisHome() throws Exception {
        File script = new File(RuntimeUtil.getWebAppRootPath(), "cmd/updateMaster.sh");
        assertTrue(script.isFile());
        String text = FileUtils.readFileToString(script, StandardCharsets.UTF_8);
        assertTrue(text.startsWith("#!/bin/bash"));
        // the Tomcat script of app.properties' midType=tomcat, with this home's paths
        assertTrue(text.contains("chmod 755 -R " + RuntimeUtil.getMonitorPath() + "/stop.sh"));
        // The Tomcat script is written, not the one that refers to stopMonitor.sh.
        assertFalse(text.contains("stopMonitor.sh"));
        // With each "/dev/null" removed first, any "null" left would be an unset value written
        // into the script.
        assertFalse(text.replace("/dev/null", "").contains("null"));
    }

    @Test
    public void withoutAnUpdateFolderTheLibTomcatScriptIsStillRememberedAsWritten() throws Exception {
        File updateMaster = new File(AnsibleConfig.E_MONITOR_ROOT_PATH, "app/updateMaster");
        // Without the update folder, and with the setting at "0", createShell must still write the
        // lib_tomcat part and set the setting to "1".
        FileUtils.deleteDirectory(updateMaster);
        SystemSetting.setProperty("tomcatUpgrade3", "0");
        try {
            MonitorUpgradeUtils.createShell();
            assertTrue(FileUtils.readFileToString(new File(RuntimeUtil.getWebAppRootPath(), "cmd/updateMaster.sh"),
                    StandardCharsets.UTF_8).contains("unzip -o lib_tomcat.zip"));
            assertEquals("1", SystemSetting.getProperty("tomcatUpgrade3"));
        } finally {
            // Recreated even on failure, since other tests and later runs rely on the folder.
            updateMaster.mkdirs();
        }
    }

    @Test
    public void machineStartMarkIsTaken() throws Exception {
        // The mark file must hold exactly "0" after the start.
        assertEquals("0", FileUtils.readFileToString(new File(StartupHook.START_LOG), StandardCharsets.UTF_8));
    }

    @Test
    public void theRestartAfterAMachineStartGoesThroughTheBusRule() throws Exception {
        ApplicationContext context = MonitorTestContext.get();
        File restarted = new File(MonitorTestContext.RULES, "restarted");
        // Removed first, so a file left by an earlier run cannot pass the test.
        restarted.delete();
        // BusRule creates the file named by this property when its restart is called.
        System.setProperty("busRule.restarted", restarted.getPath());
        MonitorTestContext.ruleDir(MonitorTestContext.SCAN, "rule-bus", "clusterId=rule-bus\nversion=1\n", BusRule.class);
        context.getBean(ScannerRule.class).process();
        context.getBean(LoaderRule.class).process();
        try {
            // RestartTask is a non-static inner class, so its constructor takes the enclosing
            // StartupHook; it is made accessible and run synchronously on this thread.
            Constructor<?> task = Class.forName(StartupHook.class.getName() + "$RestartTask").getDeclaredConstructor(StartupHook.class);
            task.setAccessible(true);
            // waits 20 s, as after a machine start
            ((Runnable) task.newInstance(context.getBean(StartupHook.class))).run();
            assertTrue(restarted.isFile());
        } finally {
            MonitorTestContext.forgetTestPackages();
        }
    }
}
