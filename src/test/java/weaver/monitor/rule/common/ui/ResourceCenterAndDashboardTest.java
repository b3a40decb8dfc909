/*
 * Seeds two machines, install-task rows, a service, CPU samples and disk samples before the tests,
 * then drives UI operations through UITestSupport.call, which asserts each answer succeeded. Tests
 * cover paging and counting of the latest task's services and the CPU and disk tops. They also
 * cover dashboard cards pushed to a WebSocketServer session built from proxies, the file monitor
 * on a directory under target, and the jar analyzer on a jar holding only JarUser. Seeded rows
 * carry rc- ids or the two test ips, so setup can delete leftovers first.
 */
package weaver.monitor.rule.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static weaver.monitor.rule.common.ui.UITestSupport.call;
import static weaver.monitor.rule.common.ui.UITestSupport.jdbc;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.websocket.WebSocketServer;

/**
 * The resource center, the time tops, the dashboard's cards, the file monitor and the jar analyzer
 * through the UI entry, on machines and services the test puts in.
 */
public class ResourceCenterAndDashboardTest {

    /**
     * M1 is sorted before M2; M1 carries most of the seeded data.
     */
    private static final String M1 = "rc-m1", M2 = "rc-m2", IP1 = "127.0.0.21", IP2 = "127.0.0.22";

    /**
     * Builds an insertion-ordered map from alternating keys and values; for example, m("pageSize",
     * 2, "currentPage", 1) gives {pageSize=2, currentPage=1} and m() gives an empty map. A
     * non-String key throws ClassCastException, and an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /** The install-task rows are the shared database's: other tests' install resumes must not see them. */
    @AfterClass
    public static void dropInstallRows() throws Exception {
        jdbc().update("delete from server_machine where id like 'rc-%'");
    }

    @BeforeClass
    public static void rows() throws Exception {
        UITestSupport.start();
        JdbcTemplate jdbc = jdbc();
        // Each table is cleared of the test's ids or ips before inserting, so a leftover from an
        // aborted run cannot duplicate rows.
        jdbc.update("delete from machine_info where id in (?,?)", M1, M2);
        jdbc.update("insert into machine_info (id, machine_name, ip, sort_order, enable) values (?,?,?,?, '1'), (?,?,?,?, '1')",
                M1, "app-1", IP1, 1, M2, "app-2", IP2, 2);
        jdbc.update("delete from server_machine where id like 'rc-%'");
        // Every timestamp below is an offset from this one instant, so relative ages hold whatever
        // the clock says.
        long now = System.currentTimeMillis();
        // an older install task and the latest one, whose services are listed
        jdbc.update("insert into server_machine (id, machine_id, task_id, server_name, status, create_time) values "
                        + "('rc-old', ?, 'rc-t1', 'old', 4, ?), ('rc-s1', ?, 'rc-t2', 'a', 4, ?), ('rc-s2', ?, 'rc-t2', 'b', 4, ?), ('rc-s3', ?, 'rc-t2', 'c', 5, ?)",
                M1, new Timestamp(now - 7200000), M1, new Timestamp(now - 3000), M1, new Timestamp(now - 2000), M2, new Timestamp(now - 1000));
        jdbc.update("delete from server_info where id like 'rc-%'");
        // The one service lives on M1 at /data/app; the disk top matches mounts against this
        // directory.
        jdbc.update("insert into server_info (id, machine_id, server_name, serverport, server_dir, sort_order, enable) values (?,?,?,?,?,?, '1')",
                "rc-srv1", M1, "app", "8090", "/data/app", "1");
        jdbc.update("delete from cpu_info where ip in (?,?)", IP1, IP2);
        // IP1's samples are 80 and 90, and IP2's are 10 and 20, taken ten and five minutes back;
        // IP1 must rank first.
        jdbc.update("insert into cpu_info (ip, info_time, total_cpu) values (?,?,80), (?,?,90), (?,?,10), (?,?,20)",
                IP1, new Timestamp(now - 600000), IP1, new Timestamp(now - 300000), IP2, new Timestamp(now - 600000), IP2, new Timestamp(now - 300000));
        // The disk table stores text times: fresh is one minute old and stale is two hours old.
        String fresh = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now - 60000));
        String stale = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now - 7200000));
        jdbc.update("delete from entity_disk where ip in (?,?)", IP1, IP2);
        // IP1 has / at 50, /data at 70, /opt at 99 and /dat at 99; IP2 has /data at 95 but stale.
        jdbc.update("insert into entity_disk (ip, shell_path, percentage, create_time) values (?,'/',50,?), (?,'/data',70,?), (?,'/opt',99,?), (?,'/dat',99,?), (?,'/data',95,?)",
                IP1, fresh, IP1, fresh, IP1, fresh, IP1, fresh, IP2, stale);
    }

    @Test
    public void serversArePagedSearchedAndCountedFromTheLatestTask() throws Exception {
        JSONObject page = call("moreServer", m("pageSize", 2, "currentPage", 1)).getJSONObject("data");
        // Task rc-t2 is the newest, so its three services a, b and c count and rc-old does not;
        // page 2 of size 2 then holds the one left over.
        assertEquals(3, page.getIntValue("totalSize"));
        assertEquals(2, page.getJSONArray("content").size());
        assertEquals(1, call("moreServer", m("pageSize", 2, "currentPage", 2)).getJSONObject("data").getJSONArray("content").size());
        // the search words are machine ips
        JSONArray found = call("moreServer", m("searchInput", IP2)).getJSONObject("data").getJSONArray("content");
        assertEquals(1, found.size());
        // IP2 belongs only to M2, whose one service in the latest task is c.
        assertEquals("c", found.getJSONObject(0).getString("server_name"));

        JSONObject counts = call("serverCount", m()).getJSONObject("data");
        // Counts are keyed by status as text: a and b are 4 and c is 5, and limiting to M1 leaves
        // a and b only.
        assertEquals(2, counts.getIntValue("4"));
        assertEquals(1, counts.getIntValue("5"));
        counts = call("serverCount", m("machineIds", Collections.singletonList(M1))).getJSONObject("data");
        assertEquals(2, counts.getIntValue("4"));
        assertEquals(0, counts.getIntValue("5"));

        // At least three because other tests' machines share the database.
        JSONObject machines = call("getMahcineList", m("currentPage", 1, "targetPage", "rc-page")).getJSONObject("data");
        assertTrue(machines.getIntValue("totalSize") >= 3);
        assertTrue(call("searchMachine", m("input", "app-", "targetPage", "rc-page")).getBooleanValue("data"));
    }

    @Test
    public void topsRankMachinesAndKeepOnlyTheServicesFreshDisks() throws Exception {
        JSONObject cpu = call("getCpuTop", m("time", 1)).getJSONObject("data");
        JSONArray data = cpu.getJSONArray("data");
        assertEquals(IP1, data.getJSONObject(0).getString("ip"));
        assertTrue(data.stream().anyMatch(o -> IP2.equals(((JSONObject) o).getString("ip"))));
        assertEquals(2, cpu.getJSONArray("xset").size());

        // the root disk and the service's mount, highest first; /opt and /dat are no service's, the other machine's sample is old
        JSONArray disks = call("getEntityDiskTop", m()).getJSONArray("data");
        List<Double> percentages = new ArrayList<>();
        disks.forEach(d -> percentages.add(((JSONObject) d).getDouble("percentage")));
        // Only /data (the mount under /data/app) and / survive, highest first. /dat shares the
        // text prefix but is not a mount of /data/app, and IP2's 95 is stale.
        assertEquals(Arrays.asList(70.0, 50.0), percentages);
    }

    @Test
    public void aCardArrivesOnItsPageOnTheRulesSchedule() throws Exception {
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        // Collects every sendText payload; every other method, and sendText itself, returns null.
        RemoteEndpoint.Basic remote = (RemoteEndpoint.Basic) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{RemoteEndpoint.Basic.class}, (p, method, a) -> {
                    if (method.getName().equals("sendText")) {
                        received.add((String) a[0]);
                    }
                    return null;
                });
        // The session answers getBasicRemote with the collecting remote and null for everything
        // else.
        Session session = (Session) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Session.class},
                (p, method, a) -> method.getName().equals("getBasicRemote") ? remote : null);
        WebSocketServer socket = new WebSocketServer();
        // Registers the session under the page name that dashBoardCards targets below.
        socket.onOpen(session, "card-page");
        try {
            call("dashBoardCards", m("targetPage", "card-page", "optionLogCount", 3, "loadAvgTopNum", 1));
            String status = null, charts = null;
            // Polls for up to 300 × 100 ms, about 30 seconds, until both messages arrive.
            // Iteration holds the list's lock because a synchronized list needs manual locking
            // while iterating, and sendText may add from another thread.
            for (int i = 0; i < 300 && (status == null || charts == null); i++) {
                Thread.sleep(100);
                synchronized (received) {
                    for (String text : received) {
                        status = text.contains("getMonitorStatus.json") ? text : status;
                        charts = text.contains("getCpuTop.json") ? text : charts;
                    }
                }
            }
            assertTrue(received.toString(), status != null && charts != null);
            // Each message nests the cards under data.data, keyed by card file name.
            JSONObject cards = JSON.parseObject(status).getJSONObject("data").getJSONObject("data");
            assertTrue(cards.getJSONObject("getMonitorStatus.json").getIntValue("agentTotal") >= 1);
            assertTrue(cards.getJSONObject("getSystemInfo.json").getIntValue("machineCount") >= 3);
            // no elasticsearch here: the time tops stand in for the charts; one machine in the load top
            JSONObject chartCards = JSON.parseObject(charts).getJSONObject("data").getJSONObject("data");
            assertEquals(IP1, chartCards.getJSONObject("getCpuTop.json").getJSONArray("data").getJSONObject(0).getString("ip"));
            // loadAvgTopNum 1 in the request limits loadTop to one entry.
            assertEquals(1, chartCards.getJSONObject("dashBoardCards_machineInfoCards.json").getJSONArray("loadTop").size());
            assertTrue(chartCards.keySet().toString(), chartCards.containsKey("getEntityDiskTop.json"));
        } finally {
            // Closed in finally so the session is not left registered for the page.
            socket.onClose();
        }
    }

    @Test
    public void fileChangesUnderTheServiceDirectoryShowInTheDetails() throws Exception {
        // Absolute, because the reported file lists hold full paths that are compared with new
        // File(dir, ...).getPath().
        File dir = new File("target/file-monitor/app").getAbsoluteFile();
        FileUtils.deleteDirectory(dir);
        write(new File(dir, "conf/a.xml"), "a");
        write(new File(dir, "lib/b.jar"), "b");
        JdbcTemplate jdbc = jdbc();
        jdbc.update("delete from server_info where id='rc-fm'");
        jdbc.update("insert into server_info (id, machine_id, server_name, serverport, server_dir, enable) values ('rc-fm', ?, 'fm', '8091', ?, '1')",
                M1, dir.getPath());
        try {
            jdbc.update("delete from FILE_MONITOR_DETAIL where serverId='rc-fm'");
        } catch (Exception tableNotMadeYet) {
            // the file monitor makes its table on first use
        }
        jdbc.update("delete from watch_file_change where serverId='rc-fm'");

        // The first scan records the baseline and reports no changes.
        assertEquals(0, call("fileMonitorScan", m("serverId", "rc-fm")).getIntValue("data"));
        // One second before the changes, so the query window below covers them.
        String since = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 1000));
        write(new File(dir, "conf/a.xml"), "changed");
        write(new File(dir, "conf/c.xml"), "new");
        write(new File(dir, "logs/app.log"), "left out");
        Files.delete(new File(dir, "lib/b.jar").toPath());
        // Three changes: a.xml updated, c.xml added and b.jar deleted. The file under logs is
        // written but not counted.
        assertEquals(3, call("fileMonitorScan", m("serverId", "rc-fm")).getIntValue("data"));

        JSONObject changes = call("fileMonitorChanges", m("serverId", "rc-fm", "queryTime", since)).getJSONObject("data");
        assertEquals(Collections.singletonList(new File(dir, "conf/a.xml").getPath()), changes.getJSONArray("updateFileList"));
        assertEquals(Collections.singletonList(new File(dir, "conf/c.xml").getPath()), changes.getJSONArray("insertFileList"));
        assertEquals(Collections.singletonList(new File(dir, "lib/b.jar").getPath()), changes.getJSONArray("deleteFileList"));
        // nothing after the second scan
        JSONObject later = call("fileMonitorChanges", m("serverId", "rc-fm", "queryTime", "2999-01-01 00:00:00")).getJSONObject("data");
        // A query time after every scan finds no changes, so the check passes with its passing
        // message.
        assertEquals("文件变动检测通过", later.getString("msg"));
        // a query time that is no time fails the check instead of passing it
        assertEquals(false, call("fileMonitorChanges", m("serverId", "rc-fm", "queryTime", "yesterday")).getJSONObject("data").getBoolean("status"));
        assertEquals("1", jdbc.queryForObject("select status from FILE_MONITOR_DETAIL where serverId='rc-fm' and fileName='a.xml'", String.class));
        // the new and the changed file deleted: each reported gone once
        Files.delete(new File(dir, "conf/a.xml").toPath());
        Files.delete(new File(dir, "conf/c.xml").toPath());
        // The two deletions are reported once; the next scan finds nothing new.
        assertEquals(2, call("fileMonitorScan", m("serverId", "rc-fm")).getIntValue("data"));
        assertEquals(0, call("fileMonitorScan", m("serverId", "rc-fm")).getIntValue("data"));
    }

    @Test
    public void theJarAnalyzerNamesTheLibJarsATestJarUses() throws Exception {
        File work = new File("target/jar-analysis").getAbsoluteFile();
        FileUtils.deleteDirectory(work);
        File lib = new File(work, "lib");
        lib.mkdirs();
        // Each jar is found from the class it supplies. JarUser uses fastjson and commons-lang3;
        // the JUnit jar is the one it does not use.
        File fastjson = new File(JSON.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File lang3 = new File(StringUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File unused = new File(org.junit.Test.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        for (File jar : new File[]{fastjson, lang3, unused}) {
            FileUtils.copyFileToDirectory(jar, lib);
        }
        File target = new File(work, "secondev.jar");
        // The entry path comes from the class name, for example
        // weaver/monitor/rule/common/ui/JarUser.class.
        String entry = JarUser.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(target))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(Files.readAllBytes(new File(JarUser.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath().resolve(entry)));
            out.closeEntry();
        }
        // data maps each used lib jar's file name to the classes the target jar needs from it; an
        // unused jar gets no key.
        JSONObject jars = call("jarDependency", m("targetJar", target.getPath(), "libDir", lib.getPath())).getJSONObject("data");
        assertTrue(jars.toString(), jars.getJSONArray(fastjson.getName()).contains("com.alibaba.fastjson.JSON"));
        assertTrue(jars.toString(), jars.getJSONArray(lang3.getName()).contains("org.apache.commons.lang3.StringUtils"));
        assertFalse(jars.containsKey(unused.getName()));
    }

    /**
     * FileUtils creates missing parent directories, so the tests can write into new subdirectories
     * directly.
     */
    private static void write(File file, String text) throws Exception {
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
    }
}
