/*
 * Manages an upgrade "maintenance mode" for the front nginx servers, keeping its state in a single
 * properties file. The keys used are maintenanceEnable, maintenanceContent, lastModifiedTime,
 * configId and configContent. changeUpMaintenanceMode first records the requested flag, then calls
 * changeNginxConfig on every e10-front server. That call edits that machine's weapp.conf and
 * weaver_ssl.conf itself on the master monitor machine, and asks the agent on that machine to do
 * it otherwise. Enabling backs up both nginx files under a fresh configId and rewrites every
 * server block except 9081 into a 302 redirect; disabling copies those backups back; a partial
 * failure rolls every front back. Property writes are serialized through one lock and swapped in
 * with an atomic move. showUpMaintenancePage serves a cached text that is reloaded when the file's
 * modification time changes, checked at most once per second.
 */
package weaver.monitor.upgrade.microup.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.upgrade.entity.UpMachineInfo;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.common.util.RemoteShellUtils;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.UpCheckServerUtil;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;

/**
 * Singleton whose file, lock and cache state is all static, so every caller shares it no matter
 * how many references exist.
 */
public class UpMaintenanceTools {

    /**
     * volatile so that the double-checked locking in getInstance never hands out a reference whose
     * construction is not yet visible to other threads.
     */
    private volatile static UpMaintenanceTools upMaintenanceTools = null;
    /**
     * Shared manager used only to list all servers when fanning out; the nginx edit and restore
     * helpers create their own UpServerInfoManager per call.
     */
    private final static UpServerInfoManager usim = new UpServerInfoManager();

    private final static MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();

    private static Logger logger = LogManager.getLogger(UpMaintenanceTools.class);

    /** 串行“写属性文件”的独占锁 */
    private static final ReentrantLock CFG_LOCK = new ReentrantLock();

    /** 配置文件路径 */
    private static final Path CFG_FILE = Paths.get(GCONSTUClient.upgradeMaintenanceNoticePath);

    /** 统一字符集 */
    private static final Charset UTF8 = StandardCharsets.UTF_8;

    /**
     * Used by both restart4Thread variants, which stop a server and start it only if the stop
     * reported true.
     */
    public ServerAction action=ServerAction.getInstance();

    /* ====== Auto-Reload Configuration ====== */

    /** 缓存的维护内容 */
    private static final AtomicReference<String> CACHED_CONTENT = new AtomicReference<>("");
    /** 上一次读取到的文件修改时间（ms） */
    private static final AtomicLong CACHED_MTIME = new AtomicLong(-1L);
    /** 上一次“检查文件是否变更”的时间（ns） */
    private static final AtomicLong LAST_CHECK_NANOS = new AtomicLong(0L);

    /** 每隔多久（纳秒）去检测一次文件变更，避免频繁 IO */
    private static final long CHECK_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(1);

    /** 互斥刷新，避免并发重复读取 */
    private static final ReentrantLock RELOAD_LOCK = new ReentrantLock();

    private UpCheckServerUtil upCheckServerUtil=new UpCheckServerUtil();

    private UpMaintenanceTools() {
        /* keep private */
    }

    /**
     * The outer null check avoids taking the class lock on every call. initialLoad fills the
     * content cache once, by the thread that creates the instance, while it still holds the lock.
     */
    public static UpMaintenanceTools getInstance() {
        if (upMaintenanceTools == null) {
            synchronized (UpMaintenanceTools.class) {
                if (upMaintenanceTools == null) {//防止第一层检测后其他线程重复创建
                    upMaintenanceTools = new UpMaintenanceTools();
                    // 首次加载初始化缓存
                    initialLoad();
                }
            }
        }
        return upMaintenanceTools;
    }

    /**
     * Reads all three keys straight from the properties file through PropUtil on each call instead
     * of the mtime cache. The defaults are an empty trimmed content, "0" for the flag and an empty
     * timestamp.
     */
    public JSONObject getUpMaintenanceInfo(HttpServletRequest request){
        String maintenanceContent = Util.null2String(PropUtil.getProperties(GCONSTUClient.upgradeMaintenanceNoticePath, "maintenanceContent"), "").trim();
        String maintenanceEnable = Util.null2String(PropUtil.getProperties(GCONSTUClient.upgradeMaintenanceNoticePath, "maintenanceEnable"), "0");
        String lastModifiedTime = Util.null2String(PropUtil.getProperties(GCONSTUClient.upgradeMaintenanceNoticePath, "lastModifiedTime"), "");
        JSONObject result = UpHelper.successed("获取维护通知信息成功");
        result.put("maintenanceContent", maintenanceContent);
        result.put("maintenanceEnable", maintenanceEnable);
        result.put("lastModifiedTime", lastModifiedTime);
        return result;
    }

    /**
     * Input comes from request attributes, not parameters. Blank content is refused, and so is
     * content longer than 2000 characters, so a 2001-character text fails while exactly 2000
     * passes. Any exception becomes a failed result carrying the exception message.
     */
    public JSONObject saveUpMaintenanceInfo(HttpServletRequest request){
        JSONObject result = UpHelper.successed("保存维护通知信息成功");
        try {
            String maintenanceContent = Util.null2String(request.getAttribute("maintenanceContent"));
            if (Util.isBlank(maintenanceContent)) {
                return UpHelper.failed("保存维护通知信息失败，维护通知内容不能为空。");
            }
            if (maintenanceContent.length() > 2000) {
                return UpHelper.failed("维护通知内容过长。");
            }
            String lastModifiedTime = Util.getCurrentTimeString();
            File configFile = new File(GCONSTUClient.upgradeMaintenanceNoticePath);
            if (!configFile.exists()) {
                UpFileUtil.createNewFile(configFile);
            }
            // Each writePropertyAtomic call reloads the whole file before setting its key, so the
            // second write keeps the first; the two keys are still two separate replacements and
            // not one.
            writePropertyAtomic("maintenanceContent", maintenanceContent);
            writePropertyAtomic("lastModifiedTime", lastModifiedTime);
            // Returns the stored value read back and trimmed, so the response shows what a later
            // getUpMaintenanceInfo will see, not the raw attribute.
            maintenanceContent=Util.null2String(PropUtil.getProperties(GCONSTUClient.upgradeMaintenanceNoticePath, "maintenanceContent"), "").trim();
            result.put("maintenanceContent", maintenanceContent);
        } catch (Exception e) {
            e.printStackTrace();
            result=UpHelper.failed("保存维护通知信息失败："+e.getMessage());
        }
        return result;
    }

    /**
     * Steps in order: validate, short-circuit when the mode is unchanged, persist the flag, change
     * nginx on every front sequentially, roll all fronts back on any failure, otherwise restart
     * every front in parallel. Enable and disable are paired through configId, which names the
     * backup files that disable restores.
     */
    public JSONObject changeUpMaintenanceMode(HttpServletRequest request){
        String maintenanceContent=Util.null2String(request.getAttribute("maintenanceContent"));
        String maintenanceEnable=Util.null2String(request.getAttribute("maintenanceEnable"));
        String ts=Util.getCurrentTimeString();
        String configId="";
        // Both values are required even when disabling, although the content is only stored on
        // enable.
        if(StringUtils.isAnyBlank(maintenanceContent,maintenanceEnable)){
            return UpHelper.failed("变更升级维护模式失败，参数不能为空。");
        }
        ts=Util.getCurrentTimeString();

        String enableNow=Util.null2String(PropUtil.getProperties(GCONSTUClient.upgradeMaintenanceNoticePath, "maintenanceEnable"), "0");
        // A request that matches the stored flag returns success without touching nginx. A value
        // other than "0" or "1" matches neither branch, is written to the file, and then fails per
        // front as an unknown mode.
        if("1".equals(maintenanceEnable) && "1".equals(enableNow)) {
            return UpHelper.successed("已切换到升级维护模式！");
        }else if("0".equals(maintenanceEnable)&& "0".equals(enableNow)){
            return UpHelper.successed("已切换到正常模式！");
        }

        try {
            // The length check runs after the no-op short-circuit, so overlong content is only
            // rejected when the mode would actually change.
            if(maintenanceContent.length()>2000){
                return UpHelper.failed("维护通知内容过长！");
            }
            // The flag and timestamp are written before any nginx change. If the fan-out below
            // fails, the rollback branch sets the flag to "0" once every front that may be in
            // maintenance is restored, and to "1" otherwise.
            writePropertyAtomic("maintenanceEnable",maintenanceEnable);
            writePropertyAtomic("lastModifiedTime",ts);
            if("1".equals(maintenanceEnable)){
                // A new configId is made on every enable, from Util.date(4), an underscore and a
                // random UUID. It becomes the suffix of nginxBak/weapp.conf_<configId> and
                // nginxBak/weaver_ssl.conf_<configId>, so each enable gets its own backup set.
                configId=Util.date(4)+"_"+Util.getUUID();
                writePropertyAtomic("maintenanceContent",maintenanceContent);
                writePropertyAtomic("configId",configId);
            }else{
                // Disable reuses the stored configId so restore finds the backups made by the
                // matching enable; if none was ever stored it is empty and every restore fails
                // with "configId不能为空".
                configId=Util.null2String(PropUtil.getProperties(GCONSTUClient.upgradeMaintenanceNoticePath, "configId"), "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return UpHelper.failed("变更升级维护模式失败："+e.getMessage());
        }

        List<UpServerInfo> fronts = new ArrayList<>();
        try {
            // Fronts are picked by server name, compared case-insensitively with "e10-front". With
            // none found the outer catch returns a failed result, but the flag and timestamp
            // written above remain.
            List<UpServerInfo> e10ServerInfoList =usim.getAllServerInfos();
            for(UpServerInfo e10ServerInfo : e10ServerInfoList){
                if(e10ServerInfo.getServerName().equalsIgnoreCase("e10-front")){
                    fronts.add(e10ServerInfo);
                }
            }
            if (CollectionUtils.isEmpty(fronts)) {
                throw new RuntimeException("未找到任何前端服务器");
            }
            // A stored configContent overrides the redirect target. When it is blank, the target
            // is built from the current request's protocol and host headers.
            String configContent = PropUtil.getProperties(GCONSTUClient.upgradeMaintenanceNoticePath, "configContent");
            if (Util.isBlank(configContent)) {
                configContent = buildDefaultMaintenanceUrl(request);
            }
            JSONArray successes = new JSONArray();
            JSONArray failures = new JSONArray();
            // Fronts are changed one at a time. Only a response with status 1 counts as success; a
            // null response or any other status is turned into an exception so it lands in
            // failures with the front's description.
            for (UpServerInfo s : fronts) {
                logger.info("开始修改前端服务器：" + s.getMachineInfo().getIp() + "的升级维护模式enable：" + maintenanceEnable + "，配置内容：" + configContent);
                JSONObject bakInfoRes =null;
                try {
                   bakInfoRes = changeNginxConfig(s, configId, configContent, maintenanceEnable);
                   if(bakInfoRes != null && bakInfoRes.getIntValue("status")==1){
                       successes.add(s.getMainInfoMsg());
                   }else{
                       throw new RuntimeException(bakInfoRes==null?"空响应":"返回信息："+JSON.toJSONString(bakInfoRes));
                   }
                } catch (Exception e) {
                    e.printStackTrace();
                    String errMsg = ("1".equals(maintenanceEnable)?"开启":"关闭")+"升级维护模式失败，"+e.getMessage();
                    failures.add(s.getMainInfoMsg() + " -> " + errMsg);
                    logger.info(errMsg);
                }
            }

            // 4) 失败则回滚所有前端机器
            if (!failures.isEmpty()) {
                // Rollback runs the disable path ("0") on every front, including those that never
                // succeeded, reusing the same configId and redirect target.
                boolean rollbackAllOk = true;
                for (UpServerInfo s : fronts) {
                    // a front whose enable failed was never switched, so its rollback does not count
                    boolean switched = !"1".equals(maintenanceEnable) || successes.contains(s.getMainInfoMsg());
                    Map<String, Object> map = new HashMap<>();
                    map.put("serverId", s.getServerId());
                    map.put("configId", configId);
                    try {
                        JSONObject roolbackRes = changeNginxConfig(s, configId, configContent, "0");
                        // Any exception here is counted exactly like a non-1 status. The per-front
                        // "0" writes are superseded by the final write after the loop.
                        if( roolbackRes.getIntValue("status")==1){
                            //恢复成功时重置预防线程异常等情况导致enable没被重置
                            writePropertyAtomic("maintenanceEnable",  "0");
                        }else{
                            rollbackAllOk &= !switched;
                            logger.error("回滚失败: " + s.getMainInfoMsg() + " -> "+roolbackRes.getString("message"));
                        }
                    } catch (Exception ex) {
                        rollbackAllOk &= !switched;
                        logger.error("回滚失败: " + s.getMainInfoMsg(), ex);
                    }
                }
                JSONObject res = UpHelper.failed("部分机器变更失败，已尝试回滚。" + failures.toString());
                //恢复成功时重置预防线程异常等情况导致enable没被重置
                writePropertyAtomic("maintenanceEnable",  rollbackAllOk ? "0" : "1");
                res.put("failures", failures);
                return res;
            }

            // 5) 全量成功，多线程重启前端服务
            ExecutorService pool = Executors.newFixedThreadPool(Math.min(fronts.size(), Runtime.getRuntime().availableProcessors()));
            try {
                List<CompletableFuture<Void>> list = new ArrayList<>();
                for (UpServerInfo s : fronts) {
                    try {
                        Map<String, Object> map = new HashMap<>();
                        map.put("id",s.getServerId());
                        // The map passed to ServerAction carries the server id under the key "id".
                        list.add(restart4Thread(map,pool));
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.info("重启nginx失败："+s.getMainInfoMsg()+" -> "+e);
                        throw new RuntimeException(e);
                    }
                }
                // join waits for every restart. The tasks catch their own exceptions, so a failed
                // stop or start shows only in the log, and the method still reports success.
                CompletableFuture.allOf(list.toArray(new CompletableFuture[0])).join();
            } catch (CompletionException ce) {
                ce.printStackTrace();
                logger.info("并发重启过程中发生异常->"+ce.getCause());
            }
            finally {
                pool.shutdown();
            }
            return UpHelper.successed(("1".equals(maintenanceEnable)?"开启":"关闭")+"升级维护模式成功");

        } catch (Exception e) {
            e.printStackTrace();
            return UpHelper.failed("开启升级维护模式失败失败："+e.getMessage());
        }
    }

    /**
     * 变更/还原某一台机器的 nginx weapp.conf 配置（本机直接处理，其他机器调用代理）
     *
     * @param frontServer        前端服务器 UpServerInfo
     * @param configId           备份批次ID（同一批次复用同一份 configId）
     * @param configContent      维护页面跳转地址
     * @param maintenanceEnable 1-启用 0-禁用
     */
    public JSONObject changeNginxConfig(UpServerInfo frontServer,String configId,String configContent,String maintenanceEnable) {
        UpMachineInfo frontMachine = frontServer.getMachineInfo();
        String ip = frontMachine.getIp();
        JSONObject resObj=null;
        Map<String,Object> params=new HashMap<>();
        params.put("maintenanceEnable",maintenanceEnable);
        params.put("configContent",configContent);
        params.put("serverId",frontServer.getServerId());
        params.put("configId",configId);
        params.put("upServerInfo",frontServer.toJSONObject());
        // The choice between a local and a remote change depends only on whether the front's
        // machine id is the master monitor.
        if (machineInfoManager.isMasterMonitor(frontMachine.getId())) {
            try {
                if("1".equals(maintenanceEnable)){
                    resObj = enableMaintenanceMode(params);
                }else if("0".equals(maintenanceEnable)){
                    resObj =disableMaintenanceMode(params);
                }else{
                    resObj =UpHelper.failed("未知的维护模式参数！");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return UpHelper.failed(frontServer.getMainInfoMsg()+"changeNginxConfig方法执行失败！"+e.getMessage());
            }
        } else {
            try {
                // The agent's reply must itself be a JSON object with a status field, because
                // callers test status == 1 on whatever is parsed here.
                String resp = HttpClient.doPostSecurity("changeNginxConfig","e-monitor-robot-upgrade",ip, params
                        , 180000, 180000);
                logger.info("服务"+frontServer.getServerName()+"ip"+ip+"参数"+params+",调用代理修改nginx配置返回信息："+resp);
                // A blank reply and an unparseable reply both become failed results, and the
                // unparseable text is echoed in the message.
                if (Util.isBlank(resp)) {
                    resObj = UpHelper.failed("调用代理服务失败,请检查代理后重试！");
                }else{
                    try {
                        resObj = JSON.parseObject(resp);
                    }catch (Exception e){
                        e.printStackTrace();
                        String errorMsg = frontServer.getMainInfoMsg() +"调用代理changeNginxConfig失败,无法解析的结果："+resp+"，异常信息："+e;
                        logger.info(errorMsg);
                        resObj = UpHelper.failed("调用代理服务失败,无法解析的结果："+resp);
                    }
                }
            } catch (Exception e) {
                // When the post itself throws, resObj stays null. changeUpMaintenanceMode reports
                // that front as "空响应".
                e.printStackTrace();
                logger.info(e.getMessage());
            }
        }
        return resObj;
    }

    /**
     * Returns the cached display text, not the raw stored content. That is the stored content or a
     * default notice while enabled, a "restored" notice when disabled, and the default notice when
     * the file is missing.
     */
    public JSONObject showUpMaintenancePage(HttpServletRequest request) {
        String maintenanceContent = loadContentIfNeeded();
        JSONObject res = UpHelper.successed("获取维护通知信息成功");
        res.put("maintenanceContent", maintenanceContent);
        return res;
    }


    /* ========================= Auto-Reload Core ========================= */

    /** 首次加载维护内容到缓存 */
    private static void initialLoad() {
        // firstLoad true only suppresses the "refreshed" log line; cache handling is the same as
        // on later reloads.
        reloadFromFile(true);
    }

    /**
     * 读取维护内容（带缓存；文件变更后自动刷新）
     * - 每隔 CHECK_INTERVAL_NANOS 检查一次文件 mtime，变更时尝试刷新。
     * - 缓存为空时再尝试刷新一次。
     */
    private static String loadContentIfNeeded() {
        // Only the thread whose compareAndSet wins checks the file, so at most one check happens
        // per interval; losing threads just read the current cache. For example, calls 0.2 s and
        // 0.9 s after the last check skip it, and one at 1.1 s checks.
        final long now = System.nanoTime();
        final long last = LAST_CHECK_NANOS.get();

        if (now - last > CHECK_INTERVAL_NANOS) {
            // 抢占检测（CAS 避免多线程重复触发）
            if (LAST_CHECK_NANOS.compareAndSet(last, now)) {
                tryRefresh(); // 内部会比较 mtime，决定是否读文件
            }
        }

        // A blank cache triggers one more tryRefresh. That call rereads only when the mtime
        // differs, so an empty stored content with an unchanged file stays blank.
        String v = CACHED_CONTENT.get();
        if (Util.isBlank(v)) {
            // 可能是首次未加载成功，再尝试补一次
            tryRefresh();
            v = CACHED_CONTENT.get();
        }
        return v;
    }

    /**
     * 尝试根据文件 mtime 变更刷新缓存（互斥控制）
     */
    private static void tryRefresh() {
        // A missing file counts as mtime -1. Creating or deleting the file therefore both register
        // as a change relative to the cached value.
        try {
            long mtime = Files.exists(CFG_FILE) ? Files.getLastModifiedTime(CFG_FILE).toMillis() : -1L;
            if (mtime != CACHED_MTIME.get()) {
                // 互斥刷新：避免并发重复读
                RELOAD_LOCK.lock();
                try {
                    // 双检
                    long m2 = Files.exists(CFG_FILE) ? Files.getLastModifiedTime(CFG_FILE).toMillis() : -1L;
                    if (m2 != CACHED_MTIME.get()) {
                        reloadFromFile(false);
                    }
                } finally {
                    RELOAD_LOCK.unlock();
                }
            }
        } catch (IOException e) {
            logger.warn("检查维护文件mtime失败，将继续使用缓存", e);
        }
    }

    /**
     * 从文件读取维护内容并写入缓存；失败时不覆盖旧缓存
     */
    private static void reloadFromFile(boolean firstLoad) {
        // Both cache fields are set only after the whole read succeeds. On an IOException the old
        // content and old mtime stay, so the next check sees a difference again and retries.
        try {
            String content = "";
            long m = -1L;

            if (Files.exists(CFG_FILE)) {
                Properties p = new Properties();
                try (BufferedReader r = Files.newBufferedReader(CFG_FILE, UTF8)) {
                    p.load(r);
                }
                // Only the exact string "1" means enabled. Any other value, including "2" or a
                // missing key, shows the "restored" notice.
                if ("1".equals(p.getProperty("maintenanceEnable"))) {
                    content = Util.null2String(p.getProperty("maintenanceContent", "系统正在维护升级，请稍后再试。"));
                }else{
                    content = "当前系统已恢复正常运行。";
                }
                // The mtime is read after the content. A write landing between the two reads is
                // cached with the newer time, so that write is not reloaded until the file changes
                // again.
                m = Files.getLastModifiedTime(CFG_FILE).toMillis();
            } else {
                // 文件不存在 → 默认提示文案
                content = "系统正在维护升级，请稍后再试。";
            }

            // 写入缓存
            CACHED_CONTENT.set(content);
            CACHED_MTIME.set(m);

            if (!firstLoad) {
                logger.info("维护内容已刷新，mtime={}", m);
            }
        } catch (IOException e) {
            logger.error("读取维护文件失败，保留旧缓存", e);
        }
    }

    // 允许核心域名 / IPv4 / [IPv6](:port)
    private static final Pattern HOSTPORT = Pattern.compile(
            "^(?:[a-zA-Z0-9.-]+|\\[[0-9a-fA-F:]+\\])(:(\\d{1,5}))?$"
    );

    private static String buildDefaultMaintenanceUrl(HttpServletRequest req) {
        // 1) 协议：优先 X-Forwarded-Proto，其次请求协议
        String scheme = StringUtils.defaultIfBlank(req.getHeader("X-Forwarded-Proto"), req.getScheme());
        // Only http and https are accepted. A forwarded value such as "wss" falls back to the
        // request's own scheme, which is lowercased and not checked again.
        scheme = StringUtils.defaultIfBlank(scheme, "http").toLowerCase();
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            scheme = StringUtils.defaultIfBlank(req.getScheme(), "http").toLowerCase();
        }
        // 2) 主机：优先 X-Forwarded-Host（可能为 host 或 host:port），否则 Host 头，最后用 getServerName/Port 兜底
        String hostPort = StringUtils.trimToEmpty(req.getHeader("X-Forwarded-Host"));
        // An empty X-Forwarded-Host falls back to the Host header. The HOSTPORT pattern needs at
        // least one host character, so an empty result always takes the server-name fallback
        // below.
        if (StringUtils.isBlank(hostPort)) {
            hostPort = StringUtils.trimToEmpty(req.getHeader("Host"));
        }
        // XFF-Host 可能是逗号分隔的多值，取第一个
        if (StringUtils.contains(hostPort, ",")) {
            // Keeps only the first entry of a comma-separated forwarded list, trimmed.
            hostPort = StringUtils.substringBefore(hostPort, ",").trim();
        }
        // 基本校验，异常时兜底
        if (!HOSTPORT.matcher(hostPort).matches()) {
            // Used when the header value fails HOSTPORT, e.g. one containing a slash or a space.
            String serverName = req.getServerName();
            int p = req.getServerPort();
            // The port is omitted only for the scheme's default port or a non-positive port. For
            // example, http on 8080 gives "name:8080", while https on 443 gives just "name".
            boolean needPort = p > 0
                    && !(p == 80 && "http".equals(scheme))
                    && !(p == 443 && "https".equals(scheme));
            hostPort = serverName + (needPort ? (":" + p) : "");
        }
        // 3) 拼接默认维护页面URL
        return scheme + "://" + hostPort + "/#/upgradeMaintenFront";
    }

    /** 跳转地址须为单个 nginx 参数：不含空白、控制字符、分号、花括号或引号 */
    private static boolean isValidRedirectTarget(String s) {
        // Keeps the redirect target a single token inside "return 302 <target>;". For example, a
        // target containing a space or ';' is refused before any file is touched. null and "" are
        // refused too.
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c) || Character.isISOControl(c)
                    || c == ';' || c == '{' || c == '}' || c == '"' || c == '\'') {
                return false;
            }
        }
        return true;
    }

    /**
     * 开启升级维护模式
     * 1.备份weapp.conf，将所有非9081所在server块修改为重定向到configContent对应的维护链接
     * 2.weapp.conf修改成功后，备份weaver_ssl.conf并修改为proxy_redirect off; 消除muweb内部重定向导致重定向到ssl.conf中配置的外链
     */
    public JSONObject enableMaintenanceMode(Map<String,Object> params) {
        JSONObject resJson=changeWeappConf(params);
        if(resJson.getIntValue("status")==1){
            changeWeaverSSL(params);
        }
        return resJson;
    }

    /**
     * Rewrites weapp.conf in place. A backup is made first; text outside server blocks and every
     * block listening on 9081 are copied unchanged; every other block is replaced by its listen
     * lines plus a no-cache, 302-redirect body. Any failure is returned as a failed result and not
     * thrown.
     */
    private JSONObject changeWeappConf(Map<String,Object> params) {
        // 最外层按 server 块切割，跳过 9081，其他 server 按规则重新生成：
        // - 保留原 listen 行
        // - server_name 改为 0.0.0.0，并加禁止缓存的响应头
        // - 302 跳转到 configContent，其余内容丢弃
        try{
            String serverId = (String) params.get("serverId");
            String configContent=(String)params.get("configContent");
            String configId=(String)params.get("configId");
            if(Util.isEmpty(configContent)){
                throw new Exception("configContent不能为空！");
            }
            if(Util.isEmpty(configId)){
                throw new Exception("configId不能为空！");
            }
            // The target is validated after trimming, and the trimmed form is what gets written
            // into the return directive.
            if(!isValidRedirectTarget(configContent.trim())){
                throw new Exception("configContent格式不合法！");
            }
            UpServerInfoManager usim = new UpServerInfoManager();
            List<UpServerInfo> usiList =usim.getServerInfosByID(serverId);
            if (Util.isEmpty(usiList)) {
                throw new Exception("未找到前端nginx配置所需的服务信息,无法自动配置nginx！");
            }
            UpServerInfo usi = usiList.get(0);
            String installPath=UpFileUtil.formatLinuxPath(usi.getInstallPath());
            // The config path is derived from the parent of the install path. For example, an
            // install path of /a/b/front gives /a/b/conf.d/weapp.conf.
            File frontConfigF = new File(Paths.get(installPath).getParent() + "/conf.d/weapp.conf");
            if(!frontConfigF.exists() ){
                throw new Exception(usi.getMainInfoMsg()+"前端配置文件"+frontConfigF.getAbsolutePath()+"不存在！无法自动配置nginx！");
            }

            // 备份原文件
            File bakupF = new File(GCONSTUClient.bakRecordPath+"nginxBak/weapp.conf_"+configId);
            // The backup directory is created here, and changeWeaverSSL writes its backup into the
            // same directory. That is why it must run after this method.
            if (!bakupF.getParentFile().exists()) {
                if (!bakupF.getParentFile().mkdirs()) {//如果目录不存在自动创建目录
                    throw new Exception("创建备份目录失败：" + bakupF.getParent());
                }
            }
            // The backup is taken before reading and rewriting, so an exception later in this
            // method still leaves a copy that restoreWeappConf can use.
            UpFileUtil.copyFile(frontConfigF, bakupF);
            // 读取原文件
            String content = new String(Files.readAllBytes(frontConfigF.toPath()), StandardCharsets.UTF_8);

            // An exception from the block scanner, or a file without any server block, aborts
            // before the file is written, so weapp.conf stays as it was.
            List<BlockRange> servers = findAllServerBlocks(content);
            if (servers.isEmpty()) {
                throw new Exception("未在配置文件中找到任何server块！");
            }

            StringBuilder rebuilt = new StringBuilder(content.length() + 1024);
            int cursor = 0;

            // cursor marks the end of the last copied span. The gap between blocks, including any
            // indentation before the word "server", is copied verbatim before each block.
            for (BlockRange srv : servers) {
                if (cursor < srv.start) {
                    rebuilt.append(content, cursor, srv.start);
                }
                String serverBlock = content.substring(srv.start, srv.end);

                int braceOpen = serverBlock.indexOf('{');
                int braceClose = serverBlock.lastIndexOf('}');
                if (braceOpen < 0 || braceClose < 0 || braceClose <= braceOpen) {
                    throw new Exception("检测到损坏的server块（花括号不匹配）！");
                }

                // Each range begins at the word "server" itself, so leading is empty here and the
                // new body is indented by four spaces. The block's original indentation survives
                // only through the copied gap.
                String leading = leadingWhitespace(serverBlock);
                String inner = serverBlock.substring(braceOpen + 1, braceClose);

                // 提取 listen 行（保留原样）
                String listenLines = extractListenLines(inner);

                // 判定是否为已有 9081（只依据内部 listen 行判断，忽略外部杂项）
                boolean is9081 = hasListen9081(inner);
                // Blocks whose listen lines include port 9081 are copied unchanged, so that port
                // keeps serving normally during maintenance.
                if (is9081) {
                    rebuilt.append(serverBlock); // 原文保留
                } else {
                    // 重新生成：仅保留 listen 行；其余内容丢弃
                    String indent = leading + "    ";
                    StringBuilder newInner = new StringBuilder();

                    // A block without listen lines is rebuilt with no listen directive at all.
                    // Otherwise the listen lines are kept, and a trailing newline is forced so the
                    // blank separator line follows.
                    if (!Util.isEmpty(listenLines)) {
                        newInner.append(trimKeepTrailingNewline(listenLines));
                        if (newInner.length() == 0 || newInner.charAt(newInner.length() - 1) != '\n') {
                            newInner.append('\n');
                        }
                    }

                    newInner.append("\n");

                    newInner.append(indent).append("server_name 0.0.0.0;\n\n");

                    newInner.append(indent).append("# 禁止缓存重定向（避免命中历史 301/302）").append("\n");
                    newInner.append(indent).append("add_header Cache-Control \"no-store, no-cache, must-revalidate, max-age=0\" always;").append("\n");
                    newInner.append(indent).append("add_header Pragma \"no-cache\" always;").append("\n");
                    newInner.append(indent).append("add_header Expires \"0\" always;").append("\n\n");

                    newInner.append(indent).append("# 自定义维护页面重定向").append("\n");
                    // The whole original body, including locations and proxy settings, is dropped.
                    // Only listen, server_name, the cache headers and this redirect remain.
                    newInner.append(indent).append("return 302 ").append(configContent.trim()).append(";").append("\n");

                    rebuilt.append(leading).append("server {").append("\n");
                    rebuilt.append(newInner);
                    rebuilt.append(leading).append("}").append("\n");
                }
                // end is one past the closing brace, so the next gap starts right after it.
                cursor = srv.end;
            }

            // Copies whatever follows the last server block, such as trailing comments.
            if (cursor < content.length()) {
                rebuilt.append(content, cursor, content.length());
            }

            // The rewritten file is written directly over weapp.conf, not through a temporary
            // file.
            Files.write(frontConfigF.toPath(), rebuilt.toString().getBytes(StandardCharsets.UTF_8));

            logger.info(usi.getMainInfoMsg()+"成功配置nginx维护模式，已对非9081的server块注入302跳转到："+configContent);
            return UpHelper.successed("配置nginx成功！");

        }catch(Exception e) {
            e.printStackTrace();
            return UpHelper.failed("配置nginx失败："+e.getMessage());
        }
    }

    private JSONObject changeWeaverSSL(Map<String,Object> params) {
        try{
            String serverId = (String) params.get("serverId");
            String configContent=(String)params.get("configContent");
            String configId=(String)params.get("configId");
            if(Util.isEmpty(configContent)){
                throw new Exception("configContent不能为空！");
            }
            if(Util.isEmpty(configId)){
                throw new Exception("configId不能为空！");
            }

            UpServerInfoManager usim = new UpServerInfoManager();
            List<UpServerInfo> usiList =usim.getServerInfosByID(serverId);
            if (Util.isEmpty(usiList)) {
                throw new Exception("未找到前端nginx配置所需的服务信息,无法自动配置nginx！");
            }
            UpServerInfo usi = usiList.get(0);
            String installPath=UpFileUtil.formatLinuxPath(usi.getInstallPath());
            // Same derived directory as weapp.conf. A missing weaver_ssl.conf returns a failed
            // result, which enableMaintenanceMode ignores.
            File weaverSslF = new File(Paths.get(installPath).getParent()+"/conf.d/weaver_ssl.conf");
            File bakupWeaverSslF = new File(GCONSTUClient.bakRecordPath+"nginxBak/weaver_ssl.conf_"+configId);
            if (bakupWeaverSslF==null || !weaverSslF.exists()){
                throw new Exception("未找到weaver_ssl.conf文件，无需处理！");
            }

            // 备份原文件
            UpFileUtil.copyFile(weaverSslF,bakupWeaverSslF);

            // The backup has already been copied at this point, so restoreWeaverSSL can find a
            // file for this configId whenever this method got past the existence check.
            String content = new String(Files.readAllBytes(weaverSslF.toPath()), StandardCharsets.UTF_8);
            String updatedContent=content.replaceAll("proxy_redirect\\s+http://\\s+\\$scheme://;", "proxy_redirect off;");
            Files.write(weaverSslF.toPath(), updatedContent.getBytes(StandardCharsets.UTF_8));

            logger.info(usi.getMainInfoMsg()+"成功配置weaver_ssl.conf，已将proxy_redirect http:// $scheme://;替换为proxy_redirect off;");
            return UpHelper.successed("配置weaver_ssl.conf成功！");
        }catch(Exception e) {
            e.printStackTrace();
            return UpHelper.failed("配置weaver_ssl.conf失败："+e.getMessage());
        }
    }

    /**
     * 关闭升级维护模式
     * 还原weapp.conf和weaver_ssl.conf
     */
    public JSONObject disableMaintenanceMode(Map<String,Object> params) {
        JSONObject resJson=restoreWeappConf(params);
        if(resJson.getIntValue("status")==1){
            restoreWeaverSSL(params);
        }
        return resJson;
    }

    /**
     * Restores by copying the configId's backup over weapp.conf. The backup file is left in place,
     * so the same configId can be restored again, as happens when a rollback follows a failed
     * disable.
     */
    private JSONObject restoreWeappConf(Map<String,Object> params) {
        UpServerInfo usi=null;
        try {
            String serverId = (String) params.get("serverId");
            String configId = (String) params.get("configId");
            if(Util.isEmpty(configId)){
                throw new Exception("configId不能为空！");
            }
            UpServerInfoManager usim = new UpServerInfoManager();
            List<UpServerInfo> usiList =usim.getServerInfosByID(serverId);
            if (Util.isEmpty(usiList)) {
                throw new Exception("未找到前端nginx配置所需的服务信息,无法自动还原nginx！");
            }
            usi = usiList.get(0);

            String installPath=UpFileUtil.formatLinuxPath(usi.getInstallPath());
            File frontConfigF = new File(Paths.get(installPath).getParent()+"/conf.d/weapp.conf");
            if(!frontConfigF.exists() ){
                throw new Exception(usi.getMainInfoMsg()+"前端配置文件"+frontConfigF.getAbsolutePath()+"不存在！无法还原！");
            }

            File bakupF = new File(GCONSTUClient.bakRecordPath+"nginxBak/weapp.conf_"+configId);
            if (!bakupF.exists()) {
                throw new Exception("未找到备份文件："+bakupF.getAbsolutePath());
            }
            // 用备份写回
            UpFileUtil.copyFile(bakupF, frontConfigF);

            // Success here means only that the file was copied back; nginx is not reloaded by this
            // method.
            logger.info(usi.getMainInfoMsg() + "已从备份"+bakupF.getAbsolutePath()+"恢复weapp.conf配置（configId=" + configId + "），维护模式关闭。");
            return UpHelper.successed("恢复weapp.conf成功，禁用维护模式成功！");
        } catch (Exception e) {
            e.printStackTrace();
            logger.info((usi == null ? "" : usi.getMainInfoMsg()) + "恢复weapp.conf失败：" + e.getMessage());
            return UpHelper.failed("恢复weapp.conf失败，禁用维护模式失败："+e.getMessage());
        }
    }

    /**
     * Mirrors restoreWeappConf for weaver_ssl.conf. A missing backup is normal when the file did
     * not exist at enable time, and it produces a failed result that disableMaintenanceMode
     * ignores.
     */
    private JSONObject restoreWeaverSSL(Map<String,Object> params) {
        UpServerInfo usi=null;
        try {
            String serverId = (String) params.get("serverId");
            String configId = (String) params.get("configId");
            if(Util.isEmpty(configId)){
                throw new Exception("configId不能为空！");
            }
            UpServerInfoManager usim = new UpServerInfoManager();
            List<UpServerInfo> usiList =usim.getServerInfosByID(serverId);
            if (Util.isEmpty(usiList)) {
                throw new Exception("未找到前端nginx配置所需的服务信息,无法自动还原nginx！");
            }
            usi = usiList.get(0);

            String installPath=UpFileUtil.formatLinuxPath(usi.getInstallPath());
            File weaverSslF = new File(Paths.get(installPath).getParent()+"/conf.d/weaver_ssl.conf");
            if(!weaverSslF.exists() ){
                throw new Exception(usi.getMainInfoMsg()+"前端配置文件"+weaverSslF.getAbsolutePath()+"不存在！无法还原！");
            }

            // 输入文件（已备份过 weaver_ssl.conf）
            File bakupWeaverSslF = new File(GCONSTUClient.bakRecordPath+"nginxBak/weaver_ssl.conf_"+configId);
            // Both the live file and the backup must exist; a missing live file fails before the
            // backup is even looked at.
            if (!bakupWeaverSslF.exists()){
                throw new Exception("未找到备份文件："+bakupWeaverSslF.getAbsolutePath()+"无需恢复！");
            }

            UpFileUtil.copyFile(bakupWeaverSslF, weaverSslF);
            logger.info(usi.getMainInfoMsg() + "已从备份"+bakupWeaverSslF.getAbsolutePath()+"恢复weaver_ssl配置（configId=" + configId + "），维护模式关闭。");
            return UpHelper.successed("禁用维护模式成功！");
        } catch (Exception e) {
            e.printStackTrace();
            logger.info((usi == null ? "" : usi.getMainInfoMsg()) + "恢复weaver_ssl.conf失败：" + e.getMessage());
            return UpHelper.failed("恢复weaver_ssl.conf失败："+e.getMessage());
        }
    }

    // ====== 切块与识别逻辑 ======

    private static class BlockRange {
        /**
         * Half-open range [start, end) running from the "s" of "server" through its matching "}",
         * so end is the closing brace index plus one.
         */
        final int start;
        final int end;
        BlockRange(int s, int e) { this.start = s; this.end = e; }
    }

    /** 仅作为独立单词匹配（前后不能是字母数字或下划线） */
    private boolean isWordBoundary(char ch) {
        // Anything but a letter, digit or underscore separates words; for example '-', ' ', ';'
        // and '{' all do.
        return !Character.isLetterOrDigit(ch) && ch != '_';
    }

    /**
     * Matches target only as a whole word. For example "server {" matches, while "server_name"
     * fails on the right because of "_" and "upstream_server" fails on the left. The string's ends
     * count as boundaries.
     */
    private boolean isWordAt(String s, int i, String target) {
        if (i < 0 || i + target.length() > s.length()) return false;
        if (!s.regionMatches(i, target, 0, target.length())) return false;
        boolean leftOk  = (i == 0) || isWordBoundary(s.charAt(i - 1));
        boolean rightOk = (i + target.length() >= s.length()) || isWordBoundary(s.charAt(i + target.length()));
        return leftOk && rightOk;
    }

    /**
     * 在给定位置之后，找到下一处“真大括号”的索引（用于确定 server 块的 '{'）。
     * 会跳过：引号字符串、# 注释、以及 =~ / ~ / ~* / ~** 正则字面量。
     */
    private int findNextBraceOpen(String s, int from) {
        // Same lexical state machine as findMatchingBrace, but it returns the first '{' outside
        // comments, quotes and regex literals. For example, in "location ~* \.(js)$ {" the regex
        // starts at the backslash, ends at ")", and the brace after "$" is returned.
        boolean inDQ = false, inSQ = false, inComment = false, inRegex = false;
        boolean waitingRegexStart = false;

        for (int i = Math.max(0, from); i < s.length(); i++) {
            char c = s.charAt(i);
            char prev = i > 0 ? s.charAt(i - 1) : '\0';

            if (inComment) {
                if (c == '\n' || c == '\r') inComment = false;
                continue;
            }
            if (inDQ) {
                if (c == '"' && prev != '\\') inDQ = false;
                continue;
            }
            if (inSQ) {
                if (c == '\'' && prev != '\\') inSQ = false;
                continue;
            }
            if (c == '#' ) { inComment = true; continue; }

            // After '~', blanks and '*' are skipped, and the first other character begins the
            // regex. The regex ends at whitespace, ')' or ';', and a backslash skips the next
            // character, so an escaped brace inside it is ignored.
            if (!inRegex) {
                if (waitingRegexStart) {
                    // 等待第一个非空白字符作为分隔符
                    if (Character.isWhitespace(c) || c == '*') {
                        continue;
                    } else {
                        inRegex = true;
                        waitingRegexStart = false;
                    }
                } else if (c == '~') {
                    // 进入等待：可能是 =~ 或 ~ 或 ~*
                    waitingRegexStart = true;
                    continue;
                }
            } else {
                // 正在读正则：遇空白或 ')' 或 ';' 结束
                if (c == '\\') { i++; continue; }
                if (Character.isWhitespace(c) || c == ')' || c == ';') {
                    inRegex = false;
                }
                continue;
            }

            // 非特殊区段才检查大括号
            if (c == '"') { inDQ = true; continue; }
            if (c == '\'') { inSQ = true; continue; }
            if (c == '{') return i;
        }
        return -1;
    }

    /**
     * 从 openIdx 的 '{' 开始，返回匹配的 '}' 索引（考虑嵌套；跳过注释/字符串/正则字面量）。
     */
    private int findMatchingBrace(String s, int openIdx) {
        // Returns -1 unless openIdx holds '{'. Depth starts at 0 and becomes 1 on that brace, so
        // for "{ a { b } }" the index of the last '}' is returned, and -1 when the text ends
        // unbalanced.
        if (openIdx < 0 || openIdx >= s.length() || s.charAt(openIdx) != '{') return -1;

        int depth = 0;
        boolean inDQ = false, inSQ = false, inComment = false, inRegex = false;
        boolean waitingRegexStart = false;

        for (int i = openIdx; i < s.length(); i++) {
            char c = s.charAt(i);
            char prev = i > 0 ? s.charAt(i - 1) : '\0';

            if (inComment) {
                if (c == '\n' || c == '\r') inComment = false;
                continue;
            }
            if (inDQ) {
                if (c == '"' && prev != '\\') inDQ = false;
                continue;
            }
            if (inSQ) {
                if (c == '\'' && prev != '\\') inSQ = false;
                continue;
            }
            if (c == '#' ) { inComment = true; continue; }

            if (!inRegex) {
                if (waitingRegexStart) {
                    if (Character.isWhitespace(c) || c == '*') {
                        continue;
                    } else {
                        inRegex = true;
                        waitingRegexStart = false;
                    }
                } else if (c == '~') {
                    waitingRegexStart = true;
                    continue;
                }
            } else {
                if (c == '\\') { i++; continue; }
                if (Character.isWhitespace(c) || c == ')' || c == ';') {
                    inRegex = false;
                }
                continue;
            }

            if (c == '"') { inDQ = true; continue; }
            if (c == '\'') { inSQ = true; continue; }

            if (c == '{') depth++;
            else if (c == '}') {
                depth--;
                if (depth == 0) return i;
            }
        }
        return -1;
    }

    /** 扫描全文，找出所有 server 块范围（找到 server 块后跳过其内部，不识别嵌套的 server） */
    private List<BlockRange> findAllServerBlocks(String text) throws Exception {
        // The scanner does not track braces outside server blocks, so servers nested inside an
        // http { } block are found as well. Ranges come out in text order and never overlap, which
        // changeWeappConf's cursor relies on.
        List<BlockRange> ranges = new ArrayList<>();
        boolean inDQ = false, inSQ = false, inComment = false, inRegex = false;
        boolean waitingRegexStart = false;

        // Comments, quoted strings and regex literals are skipped, so a "server" inside "# old
        // server {" or inside a quoted value is never taken as a block.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            char prev = i > 0 ? text.charAt(i - 1) : '\0';

            if (inComment) {
                if (c == '\n' || c == '\r') inComment = false;
                continue;
            }
            if (inDQ) {
                if (c == '"' && prev != '\\') inDQ = false;
                continue;
            }
            if (inSQ) {
                if (c == '\'' && prev != '\\') inSQ = false;
                continue;
            }
            if (c == '#' ) { inComment = true; continue; }

            // 处理正则字面量，防止在 server_name 正则或 location 正则里误识别 'server' 或 '}'
            if (!inRegex) {
                if (waitingRegexStart) {
                    if (Character.isWhitespace(c) || c == '*') {
                        continue;
                    } else {
                        inRegex = true;
                        waitingRegexStart = false;
                        continue;
                    }
                } else if (c == '~') {
                    waitingRegexStart = true;
                    continue;
                }
            } else {
                if (c == '\\') { i++; continue; }
                if (Character.isWhitespace(c) || c == ')' || c == ';') inRegex = false;
                continue;
            }

            // 检到独立单词 server
            if (isWordAt(text, i, "server")) {
                // 向后找到真正的 '{'
                int braceOpen = findNextBraceOpen(text, i + "server".length());
                if (braceOpen < 0) {
                    throw new Exception("检测到server但找不到'{'！");
                }
                // "server host:port;" of an upstream is a directive, not a block
                if (!text.substring(i + "server".length(), braceOpen).trim().isEmpty()) {
                    continue;
                }
                // The brace is matched with the String overload of findMatchingBrace, the more
                // specific one, which also skips regex literals.
                int braceClose = findMatchingBrace(text, braceOpen);
                if (braceClose < 0) {
                    throw new Exception("server块花括号不匹配！");
                }
                // Setting i to the closing brace makes the loop resume right after the block, so
                // nothing inside it is scanned again.
                ranges.add(new BlockRange(i, braceClose + 1));
                // 跳过 server 块，避免内部识别出多余的 server（嵌套场景）
                i = braceClose;
            }
        }
        return ranges;
    }

    // ====== 内部 listen 行识别 / 提取 / 重建 ======

    /** 只依据 server 内部的 listen 行判断是否有 9081（大小写不敏感），忽略外部任何内容 */
    private boolean hasListen9081(String inner) {
        // 匹配以 listen 开头，行内含 9081 的常见写法，如：
        // listen 9081; listen 0.0.0.0:9081; listen [::]:9081 ssl;
        Pattern p = Pattern.compile("(?mi)^\\s*listen\\s+[^;\\n]*?(?:\\b|:|\\[::\\]:)9081\\b[^;\\n]*;");
        return p.matcher(inner).find();
    }

    /** 从 server 内部提取所有 listen 行（逐行拼接，保留原行） */
    private String extractListenLines(String inner) {
        // \s* may also take preceding blank lines into a match. For example, an inner starting "\n
        // listen 80;\n    listen 443 ssl;\n" yields "\n    listen 80;\n    listen 443 ssl;\n",
        // with a newline appended after each match.
        Pattern p = Pattern.compile("(?mi)^\\s*listen\\s+[^;\\r\\n]*;[ \\t]*");
        Matcher m = p.matcher(inner);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            sb.append(m.group());
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') sb.append('\n');
        }
        return sb.toString();
    }

    /** 取 server 块开头的空白缩进（用于保持整体排版） */
    private String leadingWhitespace(String block) {
        // Counts only spaces and tabs. Since server blocks begin at the word itself, this returns
        // "" in the current flow.
        int i = 0;
        while (i < block.length()) {
            char c = block.charAt(i);
            if (c == ' ' || c == '\t') i++;
            else break;
        }
        return i == 0 ? "" : block.substring(0, i);
    }

    /** 去掉首尾空白；原文以换行结尾时保留一个换行 */
    private String trimKeepTrailingNewline(String s) {
        // The trim is applied to the whole string, not per line. For the two-listen example, the
        // first line loses its indentation while the second keeps it, and a "\r\n" ending becomes
        // a single "\n".
        if (s == null) return "";
        String trimmed = s.trim(); // 去掉首尾空白
        if (s.endsWith("\n") || s.endsWith("\r\n")) return trimmed + "\n";
        return trimmed;
    }

    /**
     * 从 openBraceIdx 处的 { 开始，返回匹配的 } 索引。
     * 跳过单引号串、双引号串、以及行注释（#...）。
     */

    private static int findMatchingBrace(CharSequence text, int openBraceIdx) {
        final int n = text.length();
        int depth = 0;
        boolean inSingle = false, inDouble = false, inLineComment = false, escaped = false;

        for (int i = openBraceIdx; i < n; i++) {
            char c = text.charAt(i);

            if (inLineComment) {
                if (c == '\n' || c == '\r') inLineComment = false;
                continue;
            }
            if (inSingle) {
                if (c == '\'' && !escaped) inSingle = false;
                escaped = (c == '\\') && !escaped;
                continue;
            }
            if (inDouble) {
                if (c == '"' && !escaped) inDouble = false;
                escaped = (c == '\\') && !escaped;
                continue;
            }

            // 安全跳过，避免把 {} 算进去
            if (c == '#') { inLineComment = true; continue; }
            if (c == '\'') { inSingle = true; escaped = false; continue; }
            if (c == '"') { inDouble = true; escaped = false; continue; }

            if (c == '{') depth++;
            else if (c == '}') {
                depth--;           // 只在真实代码区处理一次
                if (depth == 0) return i;
            }
        }
        return -1; // 不平衡
    }

    /**
     * The lock serializes this JVM's read-modify-write, so two concurrent keys cannot overwrite
     * each other. The temp file is created in the same directory so the move can be atomic,
     * meaning readers see either the whole old file or the whole new one. Each call changes the
     * mtime, which the content cache detects.
     */
    private static void writePropertyAtomic(String key, String value) throws IOException {
        CFG_LOCK.lock();
        try {
            Properties p = new Properties();
            if (Files.exists(CFG_FILE)) {
                try (BufferedReader in = Files.newBufferedReader(CFG_FILE, UTF8)) {
                    p.load(in);
                }
            }
            p.setProperty(key, value);

            // 先写临时文件，再原子替换
            Path tmp = Files.createTempFile(CFG_FILE.getParent(), "cfg", ".tmp");
            // store(Writer) writes characters as they are, so Chinese text is saved in UTF-8,
            // matching the UTF-8 reader used on load. It also writes the comment line and a
            // timestamp line.
            try (BufferedWriter out = Files.newBufferedWriter(tmp, UTF8,
                    StandardOpenOption.TRUNCATE_EXISTING)) {
                p.store(out, "upgrade maintenance");
            }
            Files.move(tmp, CFG_FILE, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            CFG_LOCK.unlock();
        }
    }

    /** 重载nginx配置（仅当恰好有一个nginx服务时执行） */
    private static boolean reloadAllNginx(){
        // Reloads only when exactly one nginx service is registered; zero or several are logged
        // and return false without running anything.
        try{
            List<ServerInfo> nginxs = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
            if(nginxs.size()!=1){
                logger.info("nginx服务数量：{}",nginxs.size());
                return false;
            }
            for(ServerInfo nginxServer:nginxs){
                MachineInfo ngMachineInfo= nginxServer.getMachineInfo();
                //拼装nginx reload执行命令
                String reloadCmd= "nginx -s reload";
                // Docker deployments reload inside the "nginx" container, with the binary path
                // depending on the machine's architecture; other deployments run plain "nginx -s
                // reload". If isArm returns null, the condition unboxes it and throws, so the
                // method returns false.
                if(ServiceUtil.isDockerDeploy(nginxServer.getServerName())){
                    if(isArm(nginxServer.getMachineInfo().getId())){
                        reloadCmd="docker exec -it nginx /opt/nginx/sbin/nginx -s reload";
                    }else{
                        reloadCmd="docker exec -it nginx /opt/weaver/slb/sbin/nginx -s reload";
                    }
                }
                logger.info("nginx reload 执行命令：{}",reloadCmd);
                String ngReloadRs = RemoteShellUtils.executeCommand(nginxServer.getServerDir(), reloadCmd, "nginx -s reload", 60000L, ngMachineInfo.getId());
                logger.info("nginx reload 执行结果：{}",ngReloadRs);
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 并发重启操作
     */
    CompletableFuture<Void> restart4Thread(Map<String, Object> requestMap, Executor executor) {
        // Runs on the given executor. The start runs only when stop returned true. Every exception
        // is caught and logged, so the future always completes normally and allOf().join() never
        // sees a restart failure.
        return CompletableFuture.runAsync(() -> {
            String serverName = (String) requestMap.get("serverName");
            String serverId = (String) requestMap.get("id");
            try {
                // stopServer and startServer receive the same map unchanged.
                boolean restartRes=action.stopServer(requestMap);
                if(restartRes){
                    logger.info("执行启动服务" + requestMap.get("serverName") + "动作", true);
                    action.startServer(requestMap);
                }else{
                    logger.info("启动服务" + requestMap.get("serverName") + "失败", true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.info("启动服务" + requestMap.get("serverName") + "出现异常" + e, true);
            }
        }, executor);
    }

    /**
     * 新开线程进行重启操作
     */
    public void restart4Thread(Map<String, Object> requestMap) {
        // Same stop-then-start sequence on a new unpooled thread; the caller returns immediately
        // and gets no result or error back.
        Thread thread = new Thread(() -> {
            String serverName = (String) requestMap.get("serverName");
            String serverId = (String) requestMap.get("id");
            try {
                boolean restartRes=action.stopServer(requestMap);
                if(restartRes){
                    logger.info("执行启动服务" + requestMap.get("serverName") + "动作", true);
                    action.startServer(requestMap);
                }else{
                    logger.info("启动服务" + requestMap.get("serverName") + "失败", true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.info("启动服务" + requestMap.get("serverName") + "出现异常" + e, true);
            }
        });
        thread.start();
    }

    /**
     * 判断机器是否arm架构
     * @param machineId
     * @return 是否arm架构，调用失败时为null
     */
    public static Boolean isArm(String machineId){
        // Loads InstallBaseService through the class loader of the latest "rule-ui" rule and calls
        // its isArm(String) on a fresh instance each time. Any failure, such as a missing rule,
        // class or method, is printed and yields null rather than false.
        Class<?> classInstance = null;
        String classname = "weaver.monitor.rule.common.ui.services.InstallBaseService";
        Method method = null;
        Boolean rs=null;
        try {
            if (classInstance == null) {
                // The class is looked up on every call, so the method always uses whichever
                // "rule-ui" rule is the latest at that moment.
                classInstance = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader().loadClass(classname);
                method = classInstance.getMethod("isArm", String.class);
            }
            Object instance = classInstance.newInstance();
            rs = (Boolean) method.invoke(instance, machineId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rs;
    }

}
