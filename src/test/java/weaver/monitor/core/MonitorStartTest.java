/*
 * Starts the shared monitor context and checks that the Quartz scheduler runs with the scanner,
 * loader and log cleaner jobs registered in group CORE under their class names. It also checks
 * that ExamineController reports version 0.0.1.
 */
package weaver.monitor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.web.context.support.XmlWebApplicationContext;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.controller.ExamineController;
import weaver.monitor.rule.file.LogCleanerRule;
import weaver.monitor.rule.scan.LoaderRule;
import weaver.monitor.rule.scan.ScannerRule;

/**
 * Starts the monitor's Spring context (MonitorTestContext).
 */
public class MonitorStartTest {

    private static XmlWebApplicationContext context;

    @BeforeClass
    public static void start() throws Exception {
        context = MonitorTestContext.get();
    }

    @Test
    public void coreRulesAreScheduled() throws Exception {
        Scheduler scheduler = context.getBean(RuleEngine.class).getScheduler();
        assertTrue(scheduler.isStarted());
        // The jobs must exist even though MonitorTestContext delays the scanner and loader by a
        // day; registration is checked, not a run.
        for (Class<?> rule : new Class<?>[]{ScannerRule.class, LoaderRule.class, LogCleanerRule.class}) {
            assertTrue(rule.getName(), scheduler.checkExists(JobKey.jobKey(rule.getName(), "CORE")));
        }
        assertEquals("0.0.1", context.getBean(ExamineController.class).getVersion());
    }
}
