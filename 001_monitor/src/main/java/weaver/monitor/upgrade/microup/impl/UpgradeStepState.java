/*
 * Carries out the upgrade on the chosen servers, one request per step. Each per-batch step walks
 * running(upTask), which holds the selected servers whose ids are in runningSelectServerIds, and
 * stops at the first failure. Along the way it records each server's outcome in the task's
 * UpProcess through done or fail and pushes a progress message over the task's websocket. File
 * work on a server's machine goes to that machine's agent over HTTP, or is done in place when the
 * server's ip is the master monitor's. The local path reads the tree that unzipPackage leaves
 * under unzipVersionTempPath, as executeSql does; bakDB and executeSql act only in the first
 * batch, and lastWork decides whether the upgrade is over.
 */
package weaver.monitor.upgrade.microup.impl;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ZipUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.upgrade.adapter.repository.impl.UpPackageFileRepositoryImpl;
import weaver.monitor.upgrade.domain.SelectServerVO;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.entity.UpStatusEnum;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

/**
 * Upgrade-flow state of the upgrade itself. Before it: the package goes to the servers' machines
 * and the database is checked. Then, batch by batch (UpTask.runningSelectServerIds): the servers
 * stop, the package is unzipped, their files and the database are backed up, the package's files
 * replace theirs, the package's scripts run on the monitor's database (once), the servers start
 * and the batch is closed; the last batch ends the upgrade. The servers' machines do their part
 * through their agents (module e-monitor-robot-upgrade: bakFiles, overwriteFile); the monitor's own
 * machine does it here.
 */
public class UpgradeStepState extends State {

    private static final Logger logger = LogManager.getLogger("weaver.monitor.upgrade");

    /**
     * Agent module that doPostSecurity addresses for bakFiles and overwriteFile on other machines.
     */
    static final String UPGRADE_MODULE = "e-monitor-robot-upgrade";

    /** how long a started server may take to answer as running */
    static long startWaitMillis = 60000L;

    /**
     * Shared instance used to stop, start and poll servers.
     */
    private final ServerAction action = ServerAction.getInstance();

    private UpTask task(HttpServletRequest request) {
        // Null when no task has the id; the handlers that check it treat that as a cancelled task.
        return taskManager.getUpTaskByTaskId((String) request.getAttribute("taskId"));
    }

    /** the directory on a server's machine that takes the package */
    static String agentTempDir(SelectServerVO vo) {
        // Trailing slashes and backslashes are stripped before .upgrade/ is appended, so the
        // directory sits beside the install path: /opt/ecology/ gives /opt/ecology.upgrade/, and
        // D:\ecology\ gives D:\ecology.upgrade/.
        return Util.null2String(vo.getInstallPath()).replaceAll("[/\\\\]+$", "") + ".upgrade/";
    }

    private void progress(UpTask upTask, String title, String message) {
        // Percent, current index and total are read from the task at send time, so the caller
        // supplies only the title and text.
        upTask.webSocket.send(new WSMsgBody().change(title, message, upTask.getPercent(), upTask.getCurrentIndex(), upTask.getTotal()),
                UpTask.targetPage, 20);
    }

    /**
     * Marks the server's progress record as failed (status 0) with the step and message when a
     * server and its record exist; vo may be null. The answer is always the plain failed message.
     */
    private JSONObject fail(UpTask upTask, SelectServerVO vo, String step, String message) {
        if (vo != null) {
            UpProcess p = upTask.getUpProcessMap().get(vo.getServerId());
            if (p != null) {
                p.setStep(step);
                p.setStatus(0);
                p.setMessage(message);
                p.setUpdateTime(Util.getCurrentTimeString());
            }
        }
        return failed(message);
    }

    /**
     * Same update as fail but with status 1; vo must not be null here.
     */
    private void done(UpTask upTask, SelectServerVO vo, String step, String message) {
        UpProcess p = upTask.getUpProcessMap().get(vo.getServerId());
        if (p != null) {
            p.setStep(step);
            p.setStatus(1);
            p.setMessage(message);
            p.setUpdateTime(Util.getCurrentTimeString());
        }
    }

    /**
     * Keeps the order of runningSelectServerIds; an id missing from selectedServers gives a null
     * entry.
     */
    private List<SelectServerVO> running(UpTask upTask) {
        List<SelectServerVO> list = new java.util.ArrayList<>();
        for (String id : upTask.getRunningSelectServerIds()) {
            list.add(upTask.getSelectedServers().get(id));
        }
        return list;
    }

    private static Map<String, Object> params(SelectServerVO vo, UpPackageFile upg) {
        Map<String, Object> params = new HashMap<>();
        params.put("installPath", vo.getInstallPath());
        params.put("packagePath", agentTempDir(vo) + upg.getPgFileName());
        // A blank rootDir falls back to ecology, the package folder whose files are backed up and
        // copied.
        params.put("rootDir", Util.isBlank(upg.getRootDir()) ? "ecology" : upg.getRootDir());
        return params;
    }

    /**
     * bakFiles or overwriteFile of the server's machine: its agent's, or for the monitor's own
     * machine done here from the package as unzipPackage unzipped it; answers as the agent does
     * (null on a failure).
     */
    private static String fileStep(String method, SelectServerVO vo, UpPackageFile upg, Map<String, Object> params) {
        // Any machine other than the master monitor gets the step through its agent, and the
        // agent's answer is returned unchanged.
        if (!here(vo)) {
            return HttpClient.doPostSecurity(method, UPGRADE_MODULE, vo.getIp(), params, 600000, 10000);
        }
        // The local source is the package's rootDir inside the tree unzipPackage wrote, so
        // unzipPackage must have run first.
        File from = new File(GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode(), (String) params.get("rootDir"));
        File install = new File((String) params.get("installPath"));
        try {
            if (method.equals("bakFiles")) {
                List<String> names = new ArrayList<>();
                List<InputStream> ins = new ArrayList<>();
                // Only package files that already exist in the install path are zipped, each under
                // its path relative to the package root. A package file classbean/A.class is saved
                // as classbean/A.class when installPath/classbean/A.class exists; files new to the
                // package have nothing to back up.
                for (File f : FileUtil.loopFiles(from)) {
                    File old = new File(install, FileUtil.subPath(from.getPath(), f));
                    if (old.isFile()) {
                        names.add(FileUtil.subPath(from.getPath(), f));
                        ins.add(FileUtil.getInputStream(old));
                    }
                }
                // With no existing file to replace, no zip is written and the step still succeeds.
                if (!names.isEmpty()) {
                    // touch creates the zip file and its parent directories first.
                    ZipUtil.zip(FileUtil.touch((String) params.get("bakPath")), names.toArray(new String[0]), ins.toArray(new InputStream[0]));
                }
            } else if (from.isDirectory()) {
                FileUtil.copyContent(from, install, true);
            }
            // Shaped like an agent's answer, so agentOk judges local and remote steps alike.
            return "{\"status\":\"1\"}";
        } catch (Exception e) {
            logger.error("{} of {} failed", method, install, e);
            // A null answer makes agentOk fail, so the caller's message ends in null; the cause is
            // only in the log.
            return null;
        }
    }

    private static boolean here(SelectServerVO vo) {
        return MachineInfoManager.getInstance().isMasterMonitor_ByIp(vo.getIp());
    }

    private static boolean agentOk(String answer) {
        // A null answer fails; success needs the status field to read 1.
        return answer != null && "1".equals(JSON.parseObject(answer).getString("status"));
    }

    /**
     * Sends the packages to every chosen server's machine (into <installPath>.upgrade/).
     */
    @Override
    public JSONObject transferPackage(HttpServletRequest request) {
        UpTask upTask = task(request);
        if (upTask == null) return failed("当前任务已经被取消！请重新升级");
        if (upTask.getSelectedServers().isEmpty()) return failed("请先选择要升级的服务器");
        // Machines are keyed by ip and temp directory, so servers sharing a machine and install
        // path get the packages once; the progress message names only the first of them.
        Set<String> sent = new LinkedHashSet<>();
        for (SelectServerVO vo : upTask.getSelectedServers().values()) {
            String key = vo.getIp() + ":" + agentTempDir(vo);
            if (!sent.add(key)) continue;
            for (UpPackageFile upg : upTask.getUpgradePackages()) {
                try {
                    if (here(vo)) {
                        // On the monitor's own machine the decrypted package is copied into the
                        // temp directory, which mkdir creates, replacing an older copy.
                        FileUtil.copy(new File(upg.getDecryptPgFullPath()), FileUtil.mkdir(agentTempDir(vo)), true);
                        continue;
                    }
                    String answer = HttpClient.postUpdateSecurity(vo.getIp(), true, agentTempDir(vo),
                            Collections.singletonList(upg.getDecryptPgFullPath()));
                    // The agent's answer is a JSON object keyed by the uploaded path; a missing
                    // entry or a status other than 1 stops the transfer.
                    JSONObject one = JSON.parseObject(answer).getJSONObject(upg.getDecryptPgFullPath());
                    if (one == null || !"1".equals(one.getString("status"))) {
                        // Machines served before the failure keep their packages, and the task's
                        // status is left unchanged.
                        return fail(upTask, vo, "transferPackage", "升级包分发到" + vo.getIp() + "失败：" + (one == null ? "" : one.getString("msg")));
                    }
                } catch (Exception e) {
                    return fail(upTask, vo, "transferPackage", "升级包分发到" + vo.getIp() + "失败：" + e.getMessage());
                }
            }
            progress(upTask, "文件分发", "升级包已分发到" + vo.getIp() + ":" + agentTempDir(vo));
        }
        upTask.setStatus(UpStatusEnum.PACKAGE_TRANSFERRED);
        return successed("升级包分发成功");
    }

    /**
     * Checks that the monitor's database, on which the package's scripts run, answers.
     */
    @Override
    public JSONObject checkDB(HttpServletRequest request) {
        UpTask upTask = task(request);
        if (upTask == null) return failed("当前任务已经被取消！请重新升级");
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        try {
            // select 1 proves a query can run; the product name is then returned as dbType.
            jdbcTemplate.queryForObject("select 1", Integer.class);
            String product = jdbcTemplate.execute((Connection c) -> c.getMetaData().getDatabaseProductName());
            upTask.setStatus(UpStatusEnum.DB_CHECKED);
            JSONObject res = successed("数据库连接正常");
            res.put("dbType", product);
            return res;
        } catch (Exception e) {
            return failed("数据库连接失败：" + e.getMessage());
        }
    }

    /**
     * The user confirms that the database is backed up (attribute dbBakConfirm = 1).
     */
    @Override
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        UpTask upTask = task(request);
        if (upTask == null) return failed("当前任务已经被取消！请重新升级");
        // Only the exact value 1 confirms; this step does not change the task's status.
        if (!"1".equals(Util.null2String(request.getAttribute("dbBakConfirm")))) {
            return failed("请确认已备份数据库后再继续");
        }
        return successed("已确认数据库备份");
    }

    @Override
    public JSONObject stopServer(HttpServletRequest request) {
        UpTask upTask = task(request);
        // Servers stop in batch order; on a failure, the servers stopped before it stay stopped
        // and later ones are not touched.
        for (SelectServerVO vo : running(upTask)) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", vo.getServerId());
            map.put("serverName", vo.getServerName());
            if (!action.stopServer(map)) {
                return fail(upTask, vo, "stopServer", "停止服务" + vo.getServerName() + "(" + vo.getIp() + ")失败");
            }
            done(upTask, vo, "stopServer", "服务已停止");
            progress(upTask, "停止服务", "服务" + vo.getServerName() + "(" + vo.getIp() + ")已停止");
        }
        return successed("停止服务成功");
    }

    /**
     * Unzips the packages into unzipVersionTempPath/ecology_<pgCode>/ (their scripts and file list).
     */
    @Override
    public JSONObject unzipPackage(HttpServletRequest request) {
        UpTask upTask = task(request);
        for (UpPackageFile upg : upTask.getUpgradePackages()) {
            // One directory per package code, shared by all servers and batches and read later by
            // executeSql and by bakFiles and overwriteFile on the monitor's machine.
            File dest = new File(GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode());
            try {
                ZipUtil.unzip(new File(upg.getDecryptPgFullPath()), dest);
            } catch (Exception e) {
                return failed("解压升级包" + upg.getPgFileName() + "失败：" + e.getMessage());
            }
            progress(upTask, "解压升级包", "升级包" + upg.getPgFileName() + "已解压");
        }
        return successed("解压升级包成功");
    }

    /**
     * Each server's agent backs up the files the package replaces (<installPath>.upgrade/bak_<taskId>.zip).
     */
    @Override
    public JSONObject bakFiles(HttpServletRequest request) {
        UpTask upTask = task(request);
        for (SelectServerVO vo : running(upTask)) {
            for (UpPackageFile upg : upTask.getUpgradePackages()) {
                Map<String, Object> params = params(vo, upg);
                // The backup name includes task id and package code: installPath /opt/ecology,
                // task t1 and package p1 give /opt/ecology.upgrade/bak_t1_p1.zip.
                params.put("bakPath", agentTempDir(vo) + "bak_" + upTask.getTaskId() + "_" + upg.getPgCode() + ".zip");
                String answer = fileStep("bakFiles", vo, upg, params);
                if (!agentOk(answer)) {
                    return fail(upTask, vo, "bakFiles", "备份服务" + vo.getServerName() + "(" + vo.getIp() + ")的文件失败：" + answer);
                }
            }
            // A server is marked done only after every package's backup succeeded.
            done(upTask, vo, "bakFiles", "文件已备份");
            progress(upTask, "备份文件", "服务" + vo.getServerName() + "(" + vo.getIp() + ")的文件已备份");
        }
        return successed("备份文件成功");
    }

    /**
     * Backs up the monitor's database before its scripts run (H2: SCRIPT TO bakRecordPath/<taskId>/),
     * once per task.
     */
    @Override
    public JSONObject bakDB(HttpServletRequest request) {
        UpTask upTask = task(request);
        // Batches after the first skip the backup, so the database is saved once, before
        // executeSql changes it in the first batch.
        if (upTask.getCurrentBatch() > 1) return successed("数据库已在第一批次备份");
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        try {
            String product = jdbcTemplate.execute((Connection c) -> c.getMetaData().getDatabaseProductName());
            // Only H2 is dumped here; for any other product the step succeeds without a backup.
            if (!"H2".equalsIgnoreCase(product)) {
                progress(upTask, "备份数据库", product + "数据库由用户自行备份（已确认）");
                return successed("数据库由用户自行备份");
            }
            File bak = new File(GCONSTUClient.bakRecordPath + upTask.getTaskId(), "monitordb.sql");
            bak.getParentFile().mkdirs();
            // H2's SCRIPT TO writes the database as SQL to the file; single quotes in the path are
            // doubled to keep the string literal intact, so a'b becomes a''b.
            jdbcTemplate.execute("SCRIPT TO '" + bak.getAbsolutePath().replace("'", "''") + "'");
            progress(upTask, "备份数据库", "数据库已备份到" + bak.getAbsolutePath());
            return successed("备份数据库成功");
        } catch (Exception e) {
            return failed("备份数据库失败：" + e.getMessage());
        }
    }

    /**
     * Each server's agent puts the package's files (its rootDir) into the server's install path.
     */
    @Override
    public JSONObject overwriteFile(HttpServletRequest request) {
        UpTask upTask = task(request);
        // Runs after bakFiles in the flow, so the files replaced here are the ones that step
        // zipped.
        for (SelectServerVO vo : running(upTask)) {
            for (UpPackageFile upg : upTask.getUpgradePackages()) {
                String answer = fileStep("overwriteFile", vo, upg, params(vo, upg));
                if (!agentOk(answer)) {
                    return fail(upTask, vo, "overwriteFile", "覆盖服务" + vo.getServerName() + "(" + vo.getIp() + ")的文件失败：" + answer);
                }
            }
            done(upTask, vo, "overwriteFile", "文件已覆盖");
            progress(upTask, "覆盖文件", "服务" + vo.getServerName() + "(" + vo.getIp() + ")的文件已覆盖");
        }
        return successed("覆盖文件成功");
    }

    /**
     * Runs the packages' scripts (sql/*.sql, by name; statements end with ";") on the monitor's
     * database, in the first batch only.
     */
    @Override
    public JSONObject executeSql(HttpServletRequest request) {
        UpTask upTask = task(request);
        // Later batches skip the scripts, since they change the one shared monitor database and
        // must run only once.
        if (upTask.getCurrentBatch() > 1) return successed("脚本已在第一批次执行");
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        for (UpPackageFile upg : upTask.getUpgradePackages()) {
            File[] scripts = new File(GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode(), "sql")
                    .listFiles((d, n) -> n.toLowerCase().endsWith(".sql"));
            // A package without a sql directory has no scripts and is skipped.
            if (scripts == null) continue;
            // File order is by path name, so 10_a.sql runs before 2_a.sql.
            Arrays.sort(scripts);
            for (File script : scripts) {
                try {
                    String text = new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8);
                    int n = 0;
                    // Statements split only where ; is followed by optional spaces and then a line
                    // break or the end of the text: the text a; then a new line and b; gives the
                    // statements a and b, while a ; in the middle of a line stays part of its
                    // statement.
                    for (String sql : text.split(";\\s*(\\r?\\n|$)")) {
                        if (sql.trim().isEmpty()) continue;
                        jdbcTemplate.execute(sql.trim());
                        n++;
                    }
                    progress(upTask, "执行脚本", "脚本" + script.getName() + "执行完成，共" + n + "条语句");
                } catch (Exception e) {
                    // A failing statement stops everything; the statements and scripts before it
                    // have already run.
                    return failed("执行脚本" + script.getName() + "失败：" + e.getMessage());
                }
            }
        }
        return successed("执行脚本成功");
    }

    /**
     * Starts the batch's servers and waits until each answers as running.
     */
    @Override
    public JSONObject restartServer(HttpServletRequest request) {
        UpTask upTask = task(request);
        for (SelectServerVO vo : running(upTask)) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", vo.getServerId());
            map.put("serverName", vo.getServerName());
            if (!action.startServer(map)) {
                return fail(upTask, vo, "restartServer", "启动服务" + vo.getServerName() + "(" + vo.getIp() + ")失败");
            }
            // A successful start call is not enough; the server must report running before the
            // next one starts.
            if (!waitRunning(vo)) {
                return fail(upTask, vo, "restartServer", "服务" + vo.getServerName() + "(" + vo.getIp() + ")启动后未正常运行");
            }
            done(upTask, vo, "restartServer", "服务已启动");
            progress(upTask, "启动服务", "服务" + vo.getServerName() + "(" + vo.getIp() + ")已启动");
        }
        return successed("启动服务成功");
    }

    private boolean waitRunning(SelectServerVO vo) {
        // Polls every 500 ms until the server reports STATUS_START or startWaitMillis passes; the
        // status is checked before the deadline, so at least one check happens, and 60000 allows
        // about 120 polls. An empty lookup keeps waiting, and an interrupt restores the thread's
        // flag and counts as failure.
        long end = System.currentTimeMillis() + startWaitMillis;
        while (true) {
            List<ServerInfo> list = weaver.monitor.rule.common.base.scan.manager.ServerInfoManager
                    .getInstance(weaver.monitor.common.ActionType.UPGRADE).getServerInfosByID(vo.getServerId());
            if (!list.isEmpty() && action.getStatus(list.get(0)).getServerstatus() == ServerInfo.STATUS_START) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Closes the batch; after the last batch the packages count as upgraded with.
     */
    @Override
    public JSONObject lastWork(HttpServletRequest request) {
        UpTask upTask = task(request);
        for (SelectServerVO vo : running(upTask)) {
            done(upTask, vo, "lastWork", "升级完成");
        }
        progress(upTask, "升级后处理", "#########升级第" + upTask.getCurrentBatch() + "批次成功！#########");
        // With two batches, batch 1 ends here with its own message, and only batch 2 goes on to
        // mark the packages upgraded.
        if (upTask.getCurrentBatch() < upTask.getBatches().size()) {
            return successed("第" + upTask.getCurrentBatch() + "批次升级完成");
        }
        for (UpPackageFile upg : upTask.getUpgradePackages()) {
            try {
                // A failed status change is only logged; the upgrade still answers success.
                new UpPackageFileRepositoryImpl().changePacakgeStatusInEm(UpPackageFile.PackageStatusEnum.UPGRADED, upg.getPgCode());
            } catch (Exception e) {
                logger.warn("变更补丁包状态失败: " + e.getMessage());
            }
        }
        // Refreshes taskManager.envInfo, whose sysVersion is read by upgradeSuccess and by the
        // version snapshot.
        taskManager.reloadEnvInfo();
        return successed("升级完成");
    }

    @Override
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        UpTask upTask = task(request);
        if (upTask == null) return failed("当前任务已经被取消！请重新升级");
        // No method in this class sets SUCCESS, so this step answers failed until the task holds
        // that status.
        if (upTask.getStatus() != UpStatusEnum.SUCCESS) return failed("升级尚未完成");
        JSONObject res = successed("升级成功");
        res.put("packages", upTask.getUpgradePackages());
        res.put("servers", upTask.getSelectedServers().values());
        res.put("upPolicyType", upTask.getUpPolicy().getKey());
        res.put("sysVersion", taskManager.envInfo.getSysVersion());
        return res;
    }

    /**
     * This state answers only the upgrade steps; this and each override below return null.
     */
    @Override
    public JSONObject createTask(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject startUpgrade(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject stopUpgrade(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject uploadPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject verifyCheckCode(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject getAllServers(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject selectServers(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        return null;
    }
}
