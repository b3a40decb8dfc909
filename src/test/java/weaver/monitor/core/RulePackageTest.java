/*
 * Drives rule packages end to end. Each test writes a rule-* directory into SCAN (or SCANNED) with
 * MonitorTestContext.ruleDir and runs the scanner and then the loader. It then checks the Quartz
 * jobs in group COMMON, the files left in SCAN and SCANNED, and what the controllers report. All
 * tests share one Spring context and its scheduler, set once before the class. Each test uses its
 * own cluster id, and the packages the tests add are dropped only by forgetTestPackages after the
 * class.
 */
package weaver.monitor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static weaver.monitor.MonitorTestContext.SCAN;
import static weaver.monitor.MonitorTestContext.SCANNED;
import static weaver.monitor.MonitorTestContext.ruleDir;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.controller.ExamineController;
import weaver.monitor.controller.ExtController;
import weaver.monitor.controller.UpdateController;
import weaver.monitor.core.testrule.ExamRule;
import weaver.monitor.core.testrule.RuleA;
import weaver.monitor.core.testrule.RuleB;
import weaver.monitor.core.testrule.RuleC;
import weaver.monitor.core.testrule.RuleD;
import weaver.monitor.exception.HttpUnauthorizedException;
import weaver.monitor.rule.ExamineResult;
import weaver.monitor.rule.clearLogRule.ClearLogRule;
import weaver.monitor.rule.scan.LoaderRule;
import weaver.monitor.rule.scan.ScannerRule;

/**
 * Rule packages (rule-* directories) through the scanner, the recorder, the loader and the engine,
 * and the endpoints that show and use them.
 */
public class RulePackageTest {

    /**
     * Shared Spring context, filled once in start() before any test runs.
     */
    private static ApplicationContext context;
    /**
     * The rule engine's Quartz scheduler; a rule's job is keyed by its class name in group COMMON.
     */
    private static Scheduler scheduler;

    @BeforeClass
    public static void start() throws Exception {
        context = MonitorTestContext.get();
        scheduler = context.getBean(RuleEngine.class).getScheduler();
    }

    /**
     * Runs once after all tests, so packages added by one test are still present in the later
     * ones.
     */
    @AfterClass
    public static void forget() {
        MonitorTestContext.forgetTestPackages();
    }

    /**
     * Scanner first, loader second, so a package dropped into SCAN is moved, recorded and
     * scheduled by one call.
     */
    private static void scanAndLoad() {
        context.getBean(ScannerRule.class).process();
        context.getBean(LoaderRule.class).process();
    }

    /**
     * Returns the rule object the engine stored in the job's data map under "ruleInstance".
     * Quartz's getJobDetail gives null for an unknown key, so use this only for jobs that should
     * exist; absence is checked with checkExists instead.
     */
    private static Object instanceOf(Class<?> rule) throws Exception {
        return scheduler.getJobDetail(JobKey.jobKey(rule.getName(), "COMMON")).getJobDataMap().get("ruleInstance");
    }

    /**
     * Unchecked cast of the controller's data: one map per rule, with keys such as ruleId,
     * clusterId and version.
     */
    private static List<Map<String, String>> allRules() {
        return (List<Map<String, String>>) context.getBean(UpdateController.class).getAllRuleClusterInfo(Collections.emptyMap()).getData();
    }

    @Test
    public void clearLogPackageIsMovedLoadedScheduledAndShown() throws Exception {
        // Reads the real package's properties, relative to the working directory, so the test
        // expects the real cron rather than a made-up one.
        String props = new String(Files.readAllBytes(new File("004_clearLogRule/src/main/rules/rule-clearLog/rule.properties").toPath()), "UTF-8");
        ruleDir(SCAN, "rule-clearLog", props, ClearLogRule.class);
        scanAndLoad();

        assertFalse(new File(SCAN, "rule-clearLog").exists());
        assertTrue(new File(SCANNED, "rule-clearLog/rule.properties").isFile());
        String id = ClearLogRule.class.getName();
        Object rule = instanceOf(ClearLogRule.class);
        assertEquals(id, rule.getClass().getName());
        // Same name but a different Class object, which shows the engine loaded the rule through
        // the package's own class loader.
        assertFalse("taken from the package's jar", rule.getClass() == ClearLogRule.class);
        // The first trigger of the job must carry the cron from rule.properties.
        CronTrigger trigger = (CronTrigger) scheduler.getTriggersOfJob(JobKey.jobKey(id, "COMMON")).get(0);
        assertEquals("0 0/10 * * * ?", trigger.getCronExpression());
        assertTrue(allRules().stream().anyMatch(r -> id.equals(r.get("ruleId")) && "rule-clearLog".equals(r.get("clusterId"))));
        List<Map<String, Object>> schedule = (List<Map<String, Object>>) context.getBean(UpdateController.class).schedule().getData();
        assertTrue(schedule.stream().anyMatch(r -> id.equals(r.get("ruleId")) && "0 0/10 * * * ?".equals(r.get("cron"))));
    }

    @Test
    public void loaderAddsUpdatesAndDeletes() throws Exception {
        // Version 1 of cluster rule-t1 holds two rules.
        ruleDir(SCAN, "rule-t1", "clusterId=rule-t1\nversion=1\n", RuleA.class, RuleB.class);
        scanAndLoad();
        Object a1 = instanceOf(RuleA.class);
        assertNotNull(instanceOf(RuleB.class));

        // a newer version without RuleB: RuleA is replaced, RuleB unscheduled
        ruleDir(SCAN, "rule-t1", "clusterId=rule-t1\nversion=2\n", RuleA.class);
        scanAndLoad();
        // The second copy of the same directory name cannot replace the first in SCANNED, so it is
        // kept beside it with the suffix "(1)".
        assertTrue(new File(SCANNED, "rule-t1(1)").isDirectory());
        Object a2 = instanceOf(RuleA.class);
        assertNotNull(a2);
        assertFalse(a1 == a2);
        // A new class as well as a new instance: version 2 comes through a fresh class loader.
        assertFalse(a1.getClass() == a2.getClass());
        // RuleB is missing from version 2, so its job must be gone.
        assertFalse(scheduler.checkExists(JobKey.jobKey(RuleB.class.getName(), "COMMON")));
        assertTrue(allRules().stream().anyMatch(r -> "rule-t1".equals(r.get("clusterId")) && "2".equals(r.get("version"))));

        // the same again: nothing to do
        RuleRecorder recorder = RuleRecorder.getInstance();
        // Loading the directory that is already recorded at version 2 must return null, and the
        // update queue must then be empty.
        assertNull(recorder.load(new File(SCANNED, "rule-t1(1)").getPath(), SCANNED.getPath()));
        assertNull(recorder.comsumeToUpdateRule());
    }

    @Test
    public void directoryWithoutVersionOrJarStaysUnloaded() throws Exception {
        ruleDir(SCAN, "rule-nover", "clusterId=rule-nover\n", RuleD.class);
        ruleDir(SCAN, "rule-nojar", "clusterId=rule-nojar\nversion=1\n");
        // Neither directory is moved out of SCAN, so the finally block deletes them; otherwise
        // every later scan in this class would meet them again.
        try {
            scanAndLoad();
            assertTrue(new File(SCAN, "rule-nover").isDirectory());
            assertTrue(new File(SCAN, "rule-nojar").isDirectory());
            assertFalse(new File(SCANNED, "rule-nover").exists());
            assertFalse(new File(SCANNED, "rule-nojar").exists());
            // Every entry is expected to have a clusterId; neither cluster may be listed.
            assertFalse(allRules().stream().anyMatch(r -> r.get("clusterId").startsWith("rule-no")));
        } finally {
            FileUtils.deleteDirectory(new File(SCAN, "rule-nover"));
            FileUtils.deleteDirectory(new File(SCAN, "rule-nojar"));
        }
    }

    @Test
    public void blacklistedRuleHasNoTrigger() throws Exception {
        RuleEngine engine = context.getBean(RuleEngine.class);
        String id = RuleC.class.getName();
        // The rule is disabled before its package exists, so the loader meets it already disabled.
        assertTrue(engine.disableSchedule(id));
        try {
            ruleDir(SCAN, "rule-t2", "clusterId=rule-t2\nversion=1\n", RuleC.class);
            scanAndLoad();
            JobKey key = JobKey.jobKey(id, "COMMON");
            assertTrue(scheduler.checkExists(key));
            // Disabled: the job is added but gets no trigger.
            assertTrue(scheduler.getTriggersOfJob(key).isEmpty());
            // The update reports success (60000 as its third argument) but still adds no trigger
            // while the rule is disabled.
            assertTrue(engine.updateSchedule(id, null, 60000, null));
            assertTrue(scheduler.getTriggersOfJob(key).isEmpty());
        } finally {
            // Runs even when an assertion fails, so the disabled entry does not leak into other
            // tests.
            engine.removeDisabled(id);
        }
        assertTrue(engine.updateSchedule(id, null, 60000, null));
        // Once enabled again, the same update gives the job exactly one trigger.
        assertEquals(1, scheduler.getTriggersOfJob(JobKey.jobKey(id, "COMMON")).size());
    }

    @Test
    public void examineRepairAndRollbackByRuleId() throws Exception {
        ruleDir(SCAN, "rule-t3", "clusterId=rule-t3\nversion=1\n", ExamRule.class);
        scanAndLoad();
        ExamineController controller = context.getBean(ExamineController.class);
        Map<String, Object> request = new HashMap<>();
        request.put("ids", Collections.singletonList(ExamRule.class.getName()));
        // The controller answers one ExamineResult per requested id; only the first is checked.
        ExamineResult result = ((List<ExamineResult>) controller.examine(request).getData()).get(0);
        assertFalse(result.isPassed());
        // ExamRule names its own class loader's class, so this message proves the rule ran from
        // the package's loader.
        assertEquals("found RuleClassLoader", result.getMessage());
        assertNotNull(controller.repair(request).getData());
        assertNotNull(controller.rollback(request).getData());
        Map<String, Object> model = new HashMap<>();
        // The page name is returned, and the model gets a JSON list of the examine rules, which
        // must include ExamRule.
        assertEquals("examine", controller.main(model));
        assertTrue(model.get("examineRulesJson").toString().contains(ExamRule.class.getName()));

        // no examine rule of that id: a failed answer
        request.put("ids", Collections.singletonList("no.such.Rule"));
        assertFalse(controller.examine(request).isSuccess());
    }

    @Test
    public void recordedPackageComesBackOnReload() throws Exception {
        // Writes straight into SCANNED and records the row by hand, which skips the scanner;
        // reloadAll must read RULE_CONFIG and queue the package for the loader.
        File dir = ruleDir(SCANNED, "rule-t4", "clusterId=rule-t4\nversion=1\n", RuleD.class);
        context.getBean(JdbcTemplate.class).update("INSERT INTO RULE_CONFIG (CLUSTER_ID, CLUSTER_DIR_PATH) VALUES (?, ?)", "rule-t4", dir.getPath());
        RuleRecorder.getInstance().reloadAll();
        context.getBean(LoaderRule.class).process();
        assertNotNull(instanceOf(RuleD.class));
    }

    @Test
    public void pagesNeedTheirAccessCode() {
        UpdateController update = context.getBean(UpdateController.class);
        ExtController ext = context.getBean(ExtController.class);
        Map<String, Object> model = new HashMap<>();
        Map<String, Object> code = Collections.singletonMap("code", "YJSH");
        // The same code opens the island, all-rules and ext pages; the pid page needs its own
        // code.
        assertEquals("island", update.toIsland(model, code));
        assertEquals("allRules", update.toAllRules(model, code));
        assertEquals("custom/reload", ext.toIsland(model, code));
        assertEquals("pid", update.pid(model, Collections.singletonMap("code", "YJSHPI")));
        // The pid page puts a run of digits into the model.
        assertTrue(model.get("pid").toString().matches("\\d+"));
        Map<String, Object> wrong = Collections.singletonMap("code", "x");
        // Each page is called with a wrong code, and the pid page is also called with the other
        // pages' code. The last entry is ext's one-argument form, given a mutable copy of the map.
        for (Runnable page : new Runnable[]{() -> update.toIsland(model, wrong), () -> update.toAllRules(model, wrong),
                () -> update.pid(model, code), () -> ext.toIsland(model, wrong), () -> ext.toIsland(new HashMap<>(wrong))}) {
            try {
                page.run();
                // Reached only when no exception was thrown; an AssertionError is not caught by
                // the handler below, so it fails the test.
                throw new AssertionError("answered without the access code");
            } catch (HttpUnauthorizedException expected) {
            }
        }
    }
}
