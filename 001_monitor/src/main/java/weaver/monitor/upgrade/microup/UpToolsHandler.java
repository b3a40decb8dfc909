/*
 * Serves the upgrade maintenance tools: each public method reads its parameters from the request's
 * attributes and answers with an UpHelper status/message JSON. The database test and the online
 * download run on a shared daemon thread pool. Each start method is synchronized and keeps its job
 * in a static volatile field, so status, result and cancel requests from other threads see the
 * same job, and a second job is refused while the first runs. The licence query and the sharding
 * table calls run on the request thread, the sharding ones through the Spring JdbcTemplate bean.
 * Maintenance calls pass straight to UpMaintenanceTools.
 */
package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import weaver.monitor.upgrade.microup.tools.UpMaintenanceTools;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

/**
 * The upgrade tools of UpToolsController: the database test tool, the online-upgrade download (from
 * the update server, core.updateRule.serverUrl), the licence information for AI (from the licence
 * server, core.license.serverUrl), the sharding manager (up_sharding_info) and the maintenance mode
 * (UpMaintenanceTools). Parameters are the request's attributes; answers have status 1 or 0 and a
 * message (UpHelper).
 */
public class UpToolsHandler {

    private static final Logger logger = LogManager.getLogger("weaver.monitor.upgrade");

    /** runs the database tests and the downloads in the background */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        // Named daemon threads keep a running test or download from holding the JVM open at
        // shutdown; the cached pool starts a thread per concurrent job and reuses idle ones.
        Thread t = new Thread(r, "up-tools");
        t.setDaemon(true);
        return t;
    });

    /** the database test that runs or ran last (one at a time) */
    private static volatile DBTest dbTest;
    /** the online-upgrade download that runs or ran last (one at a time) */
    private static volatile Download download;

    /** the request's attribute name, or dflt when blank */
    private static String attr(HttpServletRequest request, String name, String dflt) {
        String v = Util.null2String(request.getAttribute(name));
        // A missing or blank attribute gives dflt; any other value comes back trimmed.
        return Util.isBlank(v) ? dflt : v.trim();
    }

    // ------------------------------------------------------------------ the database test tool

    public JSONObject getDBTestToolsAvailable(HttpServletRequest request) {
        boolean driver = true;
        try {
            // Only the MariaDB driver class is probed, because both the mysql and the mariadb test
            // connect through it.
            Class.forName("org.mariadb.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            driver = false;
        }
        DBTest test = dbTest;
        // Reads the field once so the null check and the flag read apply to the same test; a
        // finished, failed or closed test counts as not running.
        boolean running = test != null && test.running.get();
        JSONObject res = driver ? UpHelper.successed(running ? "数据库测试工具正在运行" : "数据库测试工具可用")
                : UpHelper.failed("数据库测试工具不可用：缺少数据库驱动");
        // The tool is available only with the driver present and no test in progress.
        res.put("available", driver && !running);
        res.put("running", running);
        return res;
    }

    /**
     * Starts the test of the database the parameters name (dbType mysql|mariadb, host, port, dbName,
     * user, password, times: the number of round trips, 10 by default).
     */
    public synchronized JSONObject getDBTestWithParams(HttpServletRequest request) {
        String dbType = attr(request, "dbType", "mysql").toLowerCase();
        String host = Util.null2String(request.getAttribute("host"));
        String port = attr(request, "port", "3306");
        String dbName = Util.null2String(request.getAttribute("dbName"));
        String user = Util.null2String(request.getAttribute("user"));
        String password = Util.null2String(request.getAttribute("password"));
        // A non-numeric times throws NumberFormatException out of this method; zero or negative
        // values are raised to 1 when the test is built, which also keeps the average below from
        // dividing by zero.
        int times = Integer.parseInt(attr(request, "times", "10"));
        if (!"mysql".equals(dbType) && !"mariadb".equals(dbType)) {
            return UpHelper.failed("不支持的数据库类型：" + dbType);
        }
        if (Util.isBlank(host) || Util.isBlank(user)) {
            return UpHelper.failed("数据库测试参数不能为空：host、user");
        }
        // Host may hold letters, digits, dots, underscores, hyphens, colons and IPv6 brackets;
        // port must be digits. dbName may be empty but must not hold / ? & # ; = or whitespace, so
        // these values cannot add a path, query or connection properties to the JDBC URL.
        if (!host.matches("[A-Za-z0-9._:\\[\\]\\-]+") || !port.matches("\\d+") || !dbName.matches("[^/?&#;=\\s]*")) {
            return UpHelper.failed("数据库测试参数不合法：host、port、dbName");
        }
        // This check runs inside the synchronized method, so two requests cannot both pass it and
        // start two tests.
        if (dbTest != null && dbTest.running.get()) {
            return UpHelper.failed("数据库测试正在运行，请稍后再试");
        }
        DBTest test = new DBTest("jdbc:mariadb://" + host + ":" + port + "/" + dbName, user, password, Math.max(1, times));
        // The test is published before it is submitted, so a result request right after sees it;
        // future is set only after submit, which is why close checks it for null.
        dbTest = test;
        test.future = EXECUTOR.submit(test::run);
        JSONObject res = UpHelper.successed("数据库测试已开始");
        res.put("testId", test.id);
        return res;
    }

    public JSONObject getDBTestResult(HttpServletRequest request) {
        DBTest test = dbTest;
        if (test == null) {
            return UpHelper.failed("没有数据库测试");
        }
        JSONObject res = test.error == null ? UpHelper.successed(test.running.get() ? "数据库测试进行中" : "数据库测试完成")
                : UpHelper.failed("数据库测试失败：" + test.error);
        res.put("testId", test.id);
        res.put("running", test.running.get());
        // Takes the same lock as put, so the worker cannot write a key while the result is being
        // cloned for the answer.
        synchronized (test.result) {
            res.put("result", test.result.clone());
        }
        return res;
    }

    public JSONObject closeDBTestTools(HttpServletRequest request) {
        DBTest test = dbTest;
        if (test != null) {
            // Stops the loop, cancels with interrupt and closes the connection; clearing the field
            // makes later result requests report no test.
            test.close();
            dbTest = null;
        }
        return UpHelper.successed("数据库测试工具已关闭");
    }

    static class DBTest {
        final String id = Util.getUUID();
        final String url;
        final String user;
        final String password;
        final int times;
        final AtomicBoolean running = new AtomicBoolean(true);
        /**
         * The true flag keeps the result keys in the order the test writes them.
         */
        final JSONObject result = new JSONObject(true);
        volatile String error;
        volatile Future<?> future;
        volatile Connection connection;

        DBTest(String url, String user, String password, int times) {
            this.url = url;
            this.user = user;
            this.password = password;
            this.times = times;
        }

        void run() {
            try {
                long t0 = System.nanoTime();
                connection = DriverManager.getConnection(url, user, password);
                put("connectMs", ms(t0));
                put("version", connection.getMetaData().getDatabaseProductName() + " "
                        + connection.getMetaData().getDatabaseProductVersion());
                long max = 0;
                long sum = 0;
                try (Statement st = connection.createStatement()) {
                    // Clearing running (by close) ends the round trips early.
                    for (int i = 0; i < times && running.get(); i++) {
                        long t = System.nanoTime();
                        try (ResultSet rs = st.executeQuery("SELECT 1")) {
                            rs.next();
                        }
                        long d = System.nanoTime() - t;
                        max = Math.max(max, d);
                        sum += d;
                    }
                    put("queries", times);
                    // Nanosecond totals become milliseconds: times 10 and sum 25,000,000 ns give
                    // 2,500,000 per query, so 2.5 ms.
                    put("queryAvgMs", sum / times / 1_000_000.0);
                    put("queryMaxMs", max / 1_000_000.0);
                    // the write test on a temporary table, gone with the connection
                    long t = System.nanoTime();
                    // A temporary table exists only for this connection, so the write test leaves
                    // nothing behind even if the drop is never reached.
                    st.execute("CREATE TEMPORARY TABLE up_db_test (id INT, v VARCHAR(64))");
                    try (PreparedStatement ps = connection.prepareStatement("INSERT INTO up_db_test VALUES (?, ?)")) {
                        for (int i = 0; i < times; i++) {
                            ps.setInt(1, i);
                            ps.setString(2, "row" + i);
                            // All rows go in one batch, so writeMs covers creating the table, one
                            // batched insert, the count and the drop.
                            ps.addBatch();
                        }
                        ps.executeBatch();
                    }
                    try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM up_db_test")) {
                        rs.next();
                        put("writtenRows", rs.getInt(1));
                    }
                    st.execute("DROP TEMPORARY TABLE up_db_test");
                    put("writeMs", ms(t));
                }
            } catch (Exception e) {
                logger.info("数据库测试失败：" + e);
                error = e.getMessage();
            } finally {
                // Runs on success and failure alike, so the connection is released and running
                // cleared, and a new test can start.
                closeConnection();
                running.set(false);
            }
        }

        void close() {
            running.set(false);
            if (future != null) {
                future.cancel(true);
            }
            closeConnection();
        }

        private void put(String key, Object value) {
            synchronized (result) {
                result.put(key, value);
            }
        }

        /**
         * Both close() on a request thread and run's finally on the worker call this; the lock
         * makes one of them close and null the connection and the other find it null.
         */
        private synchronized void closeConnection() {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ignored) {
                }
                connection = null;
            }
        }

        private static double ms(long start) {
            return (System.nanoTime() - start) / 1_000_000.0;
        }
    }

    // ------------------------------------------------------------------ the online-upgrade download

    private static String updateServerUrl() {
        String url = System.getProperty("core.updateRule.serverUrl", "");
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * The package the update server offers (name, size, md5, version).
     */
    public JSONObject pullOnlineUpgInfo(HttpServletRequest request) {
        try {
            // A 30000 ms timeout; a non-2xx status is a failure with that status.
            HttpResponse response = HttpRequest.get(updateServerUrl() + "onlineUpg/info").timeout(30000).execute();
            if (!response.isOk()) {
                return UpHelper.failed("获取在线升级信息失败：" + response.getStatus());
            }
            JSONObject info = JSON.parseObject(response.body());
            // A body that is not JSON throws into the catch; an empty answer or one without a name
            // means there is nothing to download.
            if (info == null || Util.isBlank(info.getString("name"))) {
                return UpHelper.failed("没有可下载的在线升级包");
            }
            JSONObject res = UpHelper.successed("获取在线升级信息成功");
            res.put("upgInfo", info);
            return res;
        } catch (Exception e) {
            logger.info("获取在线升级信息失败：" + e);
            return UpHelper.failed("获取在线升级信息失败：" + e.getMessage());
        }
    }

    /**
     * Downloads the package (attributes name, md5) into the upload directory, where the upgrade
     * finds uploaded packages, in the background.
     */
    public synchronized JSONObject startDownloadOnlineUpg(HttpServletRequest request) {
        String name = Util.null2String(request.getAttribute("name"));
        String md5 = Util.null2String(request.getAttribute("md5"));
        // Rejecting separators and ".." keeps the saved file directly inside the upload directory.
        if (Util.isBlank(name) || name.contains("/") || name.contains("\\") || name.contains("..")) {
            return UpHelper.failed("在线升级包名称不合法：" + name);
        }
        // Checked under this method's lock; only a download still in "downloading" blocks a new
        // one.
        if (download != null && "downloading".equals(download.state)) {
            return UpHelper.failed("在线升级包正在下载");
        }
        Download d = new Download(name, md5, new File(GCONSTUClient.uploadPackage_master, name));
        download = d;
        // The field is set before submit so status and cancel requests see the new download at
        // once.
        d.future = EXECUTOR.submit(d::run);
        return UpHelper.successed("开始下载在线升级包");
    }

    public JSONObject getOnlineUpgDownloadStatus(HttpServletRequest request) {
        Download d = download;
        if (d == null) {
            return UpHelper.failed("没有在线升级包下载任务");
        }
        JSONObject res = "failed".equals(d.state) ? UpHelper.failed("在线升级包下载失败：" + d.error)
                : UpHelper.successed("在线升级包下载状态：" + d.state);
        res.put("name", d.name);
        res.put("downloadState", d.state);
        res.put("downloaded", d.downloaded.get());
        res.put("total", d.total);
        // Integer percent: 512 of 2048 bytes gives 25; with no positive total the percent is 0.
        res.put("percent", d.total > 0 ? d.downloaded.get() * 100 / d.total : 0);
        return res;
    }

    public JSONObject cancelDownloadOnlineUpg(HttpServletRequest request) {
        Download d = download;
        if (d == null || !"downloading".equals(d.state)) {
            return UpHelper.failed("没有正在下载的在线升级包");
        }
        d.cancelled.set(true);
        try {
            // Waits for the worker to end, so the state is final ("cancelled", or "finished" if
            // the last bytes were already in) when this returns; the worker's own errors are
            // ignored here.
            d.future.get();
        } catch (Exception ignored) {
        }
        return UpHelper.successed("已取消下载在线升级包");
    }

    static class Download {
        final String name;
        final String md5;
        final File target;
        final AtomicBoolean cancelled = new AtomicBoolean();
        final AtomicLong downloaded = new AtomicLong();
        volatile long total = -1;
        /** downloading, finished, cancelled or failed */
        volatile String state = "downloading";
        volatile String error;
        volatile Future<?> future;

        Download(String name, String md5, File target) {
            this.name = name;
            this.md5 = md5;
            this.target = target;
        }

        void run() {
            // The body goes to a .part file and is renamed only after the MD5 check, so the final
            // name never holds a partial or mismatched file.
            File part = new File(target.getPath() + ".part");
            try {
                part.getParentFile().mkdirs();
                HttpResponse response = HttpRequest.get(updateServerUrl() + "onlineUpg/download?name="
                        + URLEncoder.encode(name, "UTF-8")).timeout(60000).executeAsync();
                if (!response.isOk()) {
                    response.close();
                    throw new IllegalStateException("HTTP " + response.getStatus());
                }
                // Only the status percent uses total; the copy loop reads until the stream ends.
                total = response.contentLength();
                MessageDigest digest = MessageDigest.getInstance("MD5");
                try (InputStream in = response.bodyStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        // Cancellation is checked before each write, so no chunk is written after
                        // it is seen.
                        if (cancelled.get()) {
                            break;
                        }
                        out.write(buf, 0, n);
                        digest.update(buf, 0, n);
                        downloaded.addAndGet(n);
                    }
                } finally {
                    response.close();
                }
                // A cancelled download is removed without the MD5 check.
                if (cancelled.get()) {
                    part.delete();
                    state = "cancelled";
                    return;
                }
                String got = Hex.encodeHexString(digest.digest());
                // A blank md5 skips the check; otherwise the hex digest of the bytes written must
                // match, ignoring case.
                if (!Util.isBlank(md5) && !md5.equalsIgnoreCase(got)) {
                    part.delete();
                    throw new IllegalStateException("MD5校验失败：" + got);
                }
                if (target.exists()) {
                    // Deleted first because File.renameTo may fail on some platforms when the
                    // target exists.
                    target.delete();
                }
                if (!part.renameTo(target)) {
                    throw new IllegalStateException("无法保存 " + target);
                }
                state = "finished";
            } catch (Exception e) {
                logger.info("下载在线升级包失败：" + e);
                part.delete();
                error = e.getMessage();
                // An error that follows a cancel is reported as cancelled, not failed.
                state = cancelled.get() ? "cancelled" : "failed";
            }
        }
    }

    // ------------------------------------------------------------------ the licence information for AI

    /**
     * Asks the licence server (core.license.serverUrl) for the AI licence of this monitor. A refusal
     * or an unreachable server is a failure with the server's reason.
     */
    public JSONObject getLicenseInfo4AI(HttpServletRequest request) {
        String url = System.getProperty("core.license.serverUrl", "");
        // Appends a trailing slash so the path joins cleanly, as for the update server.
        url = url.endsWith("/") ? url : url + "/";
        try {
            HttpResponse response = HttpRequest.post(url + "license/ai").form("product", "AI").timeout(30000).execute();
            JSONObject answer = null;
            try {
                // A body that is not JSON leaves answer null instead of throwing.
                answer = JSON.parseObject(response.body());
            } catch (Exception ignored) {
            }
            // Success needs a 2xx status, a JSON body and status 1 in it. The reason is the
            // server's message when there is a JSON answer, otherwise the HTTP status, e.g. "HTTP
            // 502".
            if (!response.isOk() || answer == null || answer.getIntValue("status") != 1) {
                String reason = answer == null ? "HTTP " + response.getStatus() : answer.getString("message");
                return UpHelper.failed("获取AI授权信息失败：" + reason);
            }
            JSONObject res = UpHelper.successed("获取AI授权信息成功");
            res.put("licenseInfo", answer.get("data"));
            return res;
        } catch (Exception e) {
            logger.info("获取AI授权信息失败：" + e);
            return UpHelper.failed("获取AI授权信息失败：" + e.getMessage());
        }
    }

    // ------------------------------------------------------------------ the sharding manager

    private static JdbcTemplate jdbc() {
        // The bean is looked up on every call rather than cached in a field.
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    public JSONObject getShardingManagerAvailable(HttpServletRequest request) {
        try {
            // Available means the table can be queried; a missing table or an unreachable database
            // fails with the exception's message.
            jdbc().queryForObject("SELECT COUNT(*) FROM up_sharding_info", Integer.class);
            JSONObject res = UpHelper.successed("分片管理工具可用");
            res.put("available", true);
            return res;
        } catch (Exception e) {
            return UpHelper.failed("分片管理工具不可用：" + e.getMessage());
        }
    }

    public JSONObject getShardingInfoList(HttpServletRequest request) {
        List<Map<String, Object>> rows = jdbc().queryForList(
                "SELECT id, sharding_name, db_type, db_url, db_user, remark, create_time, update_time"
                        + " FROM up_sharding_info ORDER BY create_time, id");
        JSONObject res = UpHelper.successed("获取分片信息成功");
        // The round trip through a JSON string turns the row maps into a JSONArray of JSONObjects.
        res.put("list", JSONArray.parseArray(JSON.toJSONString(rows)));
        return res;
    }

    public JSONObject saveShardingInfo(HttpServletRequest request) {
        String name = Util.null2String(request.getAttribute("shardingName"));
        String dbUrl = Util.null2String(request.getAttribute("dbUrl"));
        if (Util.isBlank(name) || Util.isBlank(dbUrl)) {
            return UpHelper.failed("保存分片信息失败，名称和数据库地址不能为空");
        }
        String id = Util.getUUID();
        // A new row gets the same time as both create_time and update_time.
        String now = Util.getCurrentTimeString();
        jdbc().update("INSERT INTO up_sharding_info (id, sharding_name, db_type, db_url, db_user, remark, create_time, update_time)"
                        + " VALUES (?,?,?,?,?,?,?,?)", id, name, Util.null2String(request.getAttribute("dbType")), dbUrl,
                Util.null2String(request.getAttribute("dbUser")), Util.null2String(request.getAttribute("remark")), now, now);
        JSONObject res = UpHelper.successed("保存分片信息成功");
        res.put("id", id);
        return res;
    }

    public JSONObject updateShardingInfo(HttpServletRequest request) {
        String id = Util.null2String(request.getAttribute("id"));
        String name = Util.null2String(request.getAttribute("shardingName"));
        String dbUrl = Util.null2String(request.getAttribute("dbUrl"));
        if (Util.isBlank(id) || Util.isBlank(name) || Util.isBlank(dbUrl)) {
            return UpHelper.failed("更新分片信息失败，id、名称和数据库地址不能为空");
        }
        int n = jdbc().update("UPDATE up_sharding_info SET sharding_name=?, db_type=?, db_url=?, db_user=?, remark=?, update_time=?"
                        + " WHERE id=?", name, Util.null2String(request.getAttribute("dbType")), dbUrl,
                Util.null2String(request.getAttribute("dbUser")), Util.null2String(request.getAttribute("remark")),
                Util.getCurrentTimeString(), id);
        // Exactly one row changed means success; 0 means no row has this id.
        return n == 1 ? UpHelper.successed("更新分片信息成功") : UpHelper.failed("更新分片信息失败，未找到：" + id);
    }

    public JSONObject deleteShardingInfo(HttpServletRequest request) {
        String id = Util.null2String(request.getAttribute("id"));
        int n = jdbc().update("DELETE FROM up_sharding_info WHERE id=?", id);
        // As in update, 0 deleted rows is reported as not found.
        return n == 1 ? UpHelper.successed("删除分片信息成功") : UpHelper.failed("删除分片信息失败，未找到：" + id);
    }

    public JSONObject closeUpShardingManagerTools(HttpServletRequest request) {
        // Holds no state, so there is nothing to release.
        return UpHelper.successed("分片管理工具已关闭");
    }

    // ------------------------------------------------------------------ the maintenance mode

    public JSONObject getUpMaintenanceInfo(HttpServletRequest request) {
        // The four maintenance methods hand the request unchanged to the UpMaintenanceTools
        // instance and return its answer.
        return UpMaintenanceTools.getInstance().getUpMaintenanceInfo(request);
    }

    public JSONObject showUpMaintenancePage(HttpServletRequest request) {
        return UpMaintenanceTools.getInstance().showUpMaintenancePage(request);
    }

    public JSONObject saveUpMaintenanceInfo(HttpServletRequest request) {
        return UpMaintenanceTools.getInstance().saveUpMaintenanceInfo(request);
    }

    public JSONObject changeUpMaintenanceMode(HttpServletRequest request) {
        return UpMaintenanceTools.getInstance().changeUpMaintenanceMode(request);
    }
}
