package weaver.monitor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.common.RuntimeUtil;

/**
 * What the start leaves behind: the self-upgrade script for this home (InitEnv ->
 * MonitorUpgradeUtils.createShell) and the machine-start mark taken by StartupHook.
 */
public class StartupJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        MonitorTestContext.get();
    }

    @Test
    public void selfUpgradeScriptIsWrittenForThisHome() throws Exception {
        File script = new File(RuntimeUtil.getWebAppRootPath(), "cmd/updateMaster.sh");
        assertTrue(script.isFile());
        String text = FileUtils.readFileToString(script, StandardCharsets.UTF_8);
        assertTrue(text.startsWith("#!/bin/bash"));
        assertTrue(text.contains(RuntimeUtil.getMonitorPath() + "/debug.txt"));
    }

    @Test
    public void machineStartMarkIsTaken() throws Exception {
        assertEquals("0", FileUtils.readFileToString(new File(StartupHook.START_LOG), StandardCharsets.UTF_8));
    }
}
