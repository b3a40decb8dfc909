/*
 * Serves UI operations. dispatch merges the query parameters with the GET map or POST body, copies
 * the result into request attributes, then routes it. "upgrade" goes to a controller loaded by
 * reflection and cached per class name in this instance. Any other name goes to the static ROUTES
 * table, which the static block fills once per class load and all instances share. Routes wrap
 * their results with success or failure into HttpResponse, except where a service's own result is
 * returned. The interceptor sets the request thread's UI language before handling.
 */
package weaver.monitor.rule.common.ui;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

import weaver.monitor.core.RuleRecorder;
import weaver.monitor.i18n.common.ThreadVarLanguage;
import weaver.monitor.log.Logger;
import weaver.monitor.model.BaseException;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.ui.services.InstallAroundContainerService;
import weaver.monitor.rule.common.ui.services.SapDriverService;
import weaver.monitor.rule.common.ui.services.aroundService.FileTypeDetector;
import weaver.monitor.rule.common.ui.services.ResourceCenterService;
import weaver.monitor.rule.common.ui.services.TimeTopService;
import weaver.monitor.rule.common.ui.services.secondev.secDep.JarDependencyAnalyzer;
import weaver.monitor.rule.common.ui.dashBoardCards.CardDataSocketRule;
import weaver.monitor.rule.common.ui.fileMonitor.mapper.FileMonitorDetailMapper;
import weaver.monitor.rule.common.ui.fileMonitor.util.FileMonitorUtil;
import weaver.monitor.rule.common.syncData.entity.DataSourceInfo;
import weaver.monitor.rule.common.syncData.entity.DbType;
import weaver.monitor.rule.common.syncData.utils.DBUtil;
import weaver.monitor.rule.common.syncData.utils.DataBaseParseUtil;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.vo.input.CptTopIptVO;
import weaver.monitor.vo.input.DBTimeTopIptVO;
import weaver.monitor.vo.input.MemInfoIptVO;
import weaver.monitor.vo.input.RedisTopIptVO;
import weaver.monitor.rule.common.ui.services.aroundService.MiddlewareUpgrader;
import weaver.monitor.rule.common.ui.services.aroundService.impl.RedisUpgrader;
import weaver.monitor.rule.common.ui.systemMigration.services.WinParsePackToLinuxService;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.ui.UIExecutable;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * The UI rule (rule directory rule-ui): serves the operations that UIController hands over through
 * UIExecutableProxy. The request's parameters (and a JSON body's entries) are put into the
 * request's attributes, where the handlers read them. The operation "upgrade" goes to 001's
 * upgrade controllers by the type marker of its "type" parameter: "_uptools_" to UpToolsController,
 * any other type to UpDockerController on a container deployment and to UpBatchController
 * otherwise. Every other operation goes to the service route registered under its name (ROUTES).
 */
public class UIRule implements UIExecutable {

    private static final Logger log = Logger.getLogger(UIRule.class);

    /**
     * Checked in dispatch before ROUTES is consulted, so a route registered under this name would
     * not be reached.
     */
    public static final String OPERATION_UPGRADE = "upgrade";

    /**
     * Fully qualified names loaded with Class.forName. If a class cannot be found, upgrade answers
     * 501 instead of failing.
     */
    static final String UP_TOOLS_CONTROLLER = "weaver.monitor.rule.UpToolsController";
    static final String UP_DOCKER_CONTROLLER = "weaver.monitor.rule.UpDockerController";
    static final String UP_BATCH_CONTROLLER = "weaver.monitor.rule.UpBatchController";

    /**
     * A service operation: the merged parameters, the request and the response in, the answer out.
     */
    public interface Route {
        /**
         * Exceptions thrown here are not caught by dispatch and reach the customGet/customPost
         * caller.
         */
        Object handle(Map<String, Object> params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    }

    /**
     * The service routes by operation name; each part adds the routes of its services here.
     */
    private static final Map<String, Route> ROUTES = new HashMap<>();

    static {
        // 上传文件的中间件类型、是否允许上传及推荐目录
        ROUTES.put("detectFileType", (params, request, response) -> {
            // A missing fileName becomes "", so the three detector calls always get a non-null
            // string.
            String fileName = StringUtils.defaultString((String) params.get("fileName"));
            Map<String, Object> data = new HashMap<>();
            data.put("middlewareType", FileTypeDetector.detectMiddlewareType(fileName));
            data.put("allowed", FileTypeDetector.isAllowedFileType(fileName));
            data.put("uploadDir", FileTypeDetector.getRecommendedUploadDir(fileName));
            return success(data);
        });

        // 资源中心：服务与机器的分页、搜索、计数（搜索结果经 websocket 推送到 targetPage）
        ResourceCenterService resourceCenter = new ResourceCenterService();
        // One ResourceCenterService instance is captured by these lambdas and shared by all
        // requests. The route keys must match the client's operation strings exactly.
        ROUTES.put("moreServer", (params, request, response) -> success(resourceCenter.moreServer(params)));
        ROUTES.put("getMahcineList", (params, request, response) -> success(resourceCenter.getMahcineList(params)));
        ROUTES.put("serverCount", (params, request, response) -> success(resourceCenter.serverCount(params)));
        ROUTES.put("searchMachine", (params, request, response) -> success(resourceCenter.searchMachine(params)));
        ROUTES.put("searchServer", (params, request, response) -> success(resourceCenter.searchServer(params)));
        ROUTES.put("searchDb", (params, request, response) -> success(resourceCenter.searchDb(params)));

        // 报表：CPU、Redis、内存、磁盘、数据库耗时排行（time：最近几小时）
        ROUTES.put("getCpuTop", (params, request, response) -> success(new TimeTopService().getCpuTop(
                CptTopIptVO.builder().time(intParam(params, "time", 1)).topNum(intParam(params, "topNum", 3)).build())));
        // intParam gives time 1 and topNum 3 when the parameter is absent or blank. Each call
        // builds a new TimeTopService.
        ROUTES.put("getRedisTop", (params, request, response) -> success(new TimeTopService().getRedisTop(
                RedisTopIptVO.builder().time(intParam(params, "time", 1)).topNum(intParam(params, "topNum", 3)).build())));
        ROUTES.put("getMemInfoTop", (params, request, response) -> success(new TimeTopService().getMemInfoTop(
                MemInfoIptVO.builder().time(intParam(params, "time", 1)).topNum(intParam(params, "topNum", 3)).build())));
        // The disk ranking uses the same input type as the memory ranking.
        ROUTES.put("getEntityDiskTop", (params, request, response) -> success(new TimeTopService().getEntityDiskTop(
                MemInfoIptVO.builder().time(intParam(params, "time", 1)).topNum(intParam(params, "topNum", 3)).build())));
        ROUTES.put("getDBTimeTop", (params, request, response) -> success(new TimeTopService().getDBTimeTop(
                DBTimeTopIptVO.builder().time(intParam(params, "time", 1)).topNum(intParam(params, "topNum", 3)).build())));

        // 首页卡片：页面 targetPage 的设置（其余参数）存入缓存，CardDataSocketRule 按计划向该页面推送
        ROUTES.put("dashBoardCards", (params, request, response) -> {
            String targetPage = (String) params.get("targetPage");
            // A missing or blank page is answered with 400 before the cache is touched.
            if (StringUtils.isBlank(targetPage)) {
                return failure("缺少 targetPage", "400");
            }
            // Every other merged entry is cached under the page, including query parameters. For
            // example, {targetPage, token, cards} caches only cards.
            params.forEach((name, value) -> {
                if (!"targetPage".equals(name) && !"token".equals(name)) {
                    CardDataSocketRule.putCache(targetPage, name, value);
                }
            });
            // Returns the page's whole cache entry, including settings stored by earlier requests.
            return success(CardDataSocketRule.dataCache.get(targetPage));
        });

        // 文件监控：扫描服务目录（serverId），查询某时间（queryTime）之后的文件变动
        ROUTES.put("fileMonitorScan", (params, request, response) -> {
            String serverId = (String) params.get("serverId");
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
            // An unknown id or a server without a directory gives 404. Only the first matching
            // server is scanned.
            if (serverInfos.isEmpty() || StringUtils.isBlank(serverInfos.get(0).getServerDir())) {
                return failure("服务不存在或没有目录: " + serverId, "404");
            }
            ServerInfo serverInfo = serverInfos.get(0);
            return success(FileMonitorUtil.scan(serverId, serverInfo.getServerName(), new File(serverInfo.getServerDir())));
        });
        ROUTES.put("fileMonitorChanges", (params, request, response) -> {
            Map<String, Object> data = new HashMap<>();
            // The mapper fills the map passed in, which is then returned. A blank queryTime falls
            // back to the earliest default timestamp, so all recorded changes are returned.
            new FileMonitorDetailMapper().acquireChangeFileMsgByRuntime((String) params.get("serverId"), data,
                    StringUtils.defaultIfBlank((String) params.get("queryTime"), "1970-01-01 00:00:00"));
            return success(data);
        });

        // 外部数据库的表结构：每张表及其字段
        ROUTES.put("dbStructure", (params, request, response) -> {
            DataSourceInfo info = new DataSourceInfo((String) params.get("driver"), (String) params.get("url"),
                    (String) params.get("username"), (String) params.get("password"), (String) params.get("datasourceName"));
            // A missing dbType becomes the string "null" and makes valueOf throw. The value must
            // match a constant exactly, for example "mysql".
            DbType dbType = DbType.valueOf(String.valueOf(params.get("dbType")));
            // DBUtil reuses the pool for the same driver, URL and account across requests.
            DataSource dataSource = DBUtil.createdDataSource(info.getDriver(), info.getUrl(), info.getUsername(), info.getPassword(), info.getDatasourceName());
            // LinkedHashMap keeps the tables in the order getAllTableNames returned them. Each
            // table costs one structure query.
            Map<String, Object> tables = new LinkedHashMap<>();
            for (String table : DataBaseParseUtil.getAllTableNames(info.getDatasourceName(), dataSource, dbType)) {
                tables.put(table, DataBaseParseUtil.getTableStruValue(table, dataSource, dbType, info.getDatasourceName()));
            }
            return success(tables);
        });

        // 二开 jar 依赖分析：targetJar 用到的 libDir 下的 jar 及其中的类
        ROUTES.put("jarDependency", (params, request, response) -> success(JarDependencyAnalyzer.analyzeJar(
                new File((String) params.get("targetJar")), new File((String) params.get("libDir")))));

        // 周边服务容器化安装（wkhtmltopdf、google-chrome、libreoffice），作为一个安装任务
        ROUTES.put("installAroundService", (params, request, response) ->
                new InstallAroundContainerService().installAroundService((String) params.get("serverName")));
        // 清理失败的机器并继续最近一次失败的安装（Spring 服务 ContinueInstallMain）
        ROUTES.put("continueInstall", (params, request, response) -> {
            // The bean is found by name and its public no-argument installServices is called by
            // reflection. Its result, like installAroundService's, is returned without being
            // wrapped.
            Object service = SpringContextUtil.getBean("continueInstallMain");
            return service.getClass().getMethod("installServices").invoke(service);
        });
        // SAP 驱动：本机系统信息、安装到 ESB 服务所在机器
        ROUTES.put("sapDriverInfo", (params, request, response) -> success(new SapDriverService().getOSInfo()));
        // A new SapDriverService is built for each call.
        ROUTES.put("sapDriverInstall", (params, request, response) -> success(new SapDriverService().install()));
        // 中间件升级（redis）：环境检查后用上传的升级包升级
        ROUTES.put("upgradeMiddleware", (params, request, response) -> {
            // Only "redis" maps to an upgrader. Any other type, or none, is answered with 400.
            MiddlewareUpgrader upgrader = "redis".equals(params.get("type")) ? new RedisUpgrader() : null;
            if (upgrader == null) {
                return failure("不支持升级的中间件: " + params.get("type"), "400");
            }
            try {
                // The environment check runs first. A BaseException from either step becomes a
                // failure carrying its own code, and other exceptions propagate.
                upgrader.checkEnvironment();
                upgrader.upgradeMiddleware((String) params.get("fileName"), (String) params.get("targetId"));
            } catch (BaseException e) {
                return failure(e.getMessage(), e.getCode());
            }
            return success(upgrader.getType());
        });
        // Windows 迁移包转为 Linux 包，并修复迁移后 catalina.sh、server.xml 的地址与端口
        ROUTES.put("winParsePackToLinux", (params, request, response) ->
                success(new WinParsePackToLinuxService().parsePackToLinux(new MigrationWsUtil((String) params.get("targetId")))));
        // Takes no parameters from the request.
        ROUTES.put("fixCatalinaSh", (params, request, response) -> success(WinParsePackToLinuxService.fixCatalinaShForMasterService()));
    }

    /**
     * Null or blank gives the default. Otherwise the string form is parsed, so "5" gives 5 and
     * non-numeric text throws NumberFormatException.
     */
    private static Integer intParam(Map<String, Object> params, String name, int defaultValue) {
        Object value = params.get(name);
        return value == null || StringUtils.isBlank(String.valueOf(value)) ? defaultValue : Integer.valueOf(String.valueOf(value));
    }

    /**
     * The upgrade controllers made so far, by class name.
     */
    private final Map<String, Object> controllers = new ConcurrentHashMap<>();

    /**
     * One interceptor per UIRule, handed out by interceptor().
     */
    private final HandlerInterceptorAdapter interceptor = new HandlerInterceptorAdapter() {
        /**
         * The UI's language (parameter or header "languageid") for this request's labels and for
         * the pushes sent to the browser (WebSocketSender).
         */
        @Override
        public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
            // The request parameter takes precedence over the header of the same name.
            String language = StringUtils.defaultIfBlank(request.getParameter("languageid"), request.getHeader("languageid"));
            if (StringUtils.isNotBlank(language)) {
                // The thread-local language affects this request's thread. The system property is
                // JVM-wide, so the latest request with a language sets it for all threads.
                ThreadVarLanguage.setLanguage(language);
                System.setProperty("languageidweaver", language);
            }
            // Never blocks the request.
            return true;
        }
    };

    /**
     * GET and POST take the same path. The query map and the JSON body are merged the same way.
     */
    @Override
    public Object customGet(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestParam) throws Exception {
        return dispatch(operation, request, response, requestParam);
    }

    @Override
    public Object customPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) throws Exception {
        return dispatch(operation, request, response, requestBody);
    }

    private Object dispatch(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> body) throws Exception {
        // A fresh map per request, so requests never share parameters.
        Map<String, Object> params = new HashMap<>();
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            // getParameter gives only the first value of a repeated parameter.
            params.put(name, request.getParameter(name));
        }
        if (body != null) {
            // Body entries replace query parameters of the same name.
            params.putAll(body);
        }
        // Every merged entry becomes a request attribute, where the handlers read them.
        params.forEach(request::setAttribute);

        if (OPERATION_UPGRADE.equals(operation)) {
            return upgrade(params, request);
        }
        Route route = ROUTES.get(operation);
        if (route == null) {
            log.warn("no route for UI operation: {}", operation);
            // Unknown operations are logged and answered with 404 instead of throwing.
            return failure("不支持的操作: " + operation, "404");
        }
        return route.handle(params, request, response);
    }

    /**
     * Hands the upgrade action to the controller its type marker names, through the controller's
     * doMethod(HashMap, HttpServletRequest).
     */
    private Object upgrade(Map<String, Object> params, HttpServletRequest request) throws Exception {
        // A missing type becomes "" and is answered with 400 by the blank check.
        String type = params.get("type") == null ? "" : String.valueOf(params.get("type"));
        if (StringUtils.isBlank(type)) {
            return failure("缺少升级操作类型 type", "400");
        }
        // "_uptools_" may appear anywhere in the type. Otherwise the deployment kind picks the
        // docker or the batch controller.
        String className = type.contains("_uptools_") ? UP_TOOLS_CONTROLLER
                : ContainerUtil.isContainerDeploy() ? UP_DOCKER_CONTROLLER : UP_BATCH_CONTROLLER;
        // Each controller class is instantiated once per UIRule and reused for later upgrades.
        Object controller = controllers.get(className);
        if (controller == null) {
            try {
                // Needs a public no-argument constructor. Only a missing class is turned into 501;
                // other reflection errors propagate.
                controller = Class.forName(className, true, getClass().getClassLoader()).newInstance();
            } catch (ClassNotFoundException | NoClassDefFoundError e) {
                log.warn("upgrade controller not available: {}", className);
                return failure("升级操作暂不可用: " + className.substring(className.lastIndexOf('.') + 1), "501");
            }
            controllers.put(className, controller);
        }
        HashMap<String, String> dataMap = new HashMap<>();
        // Values become strings, and null stays null. For example, an Integer 3 from a JSON body
        // becomes "3".
        params.forEach((k, v) -> dataMap.put(k, v == null ? null : String.valueOf(v)));
        // The controller must have a public doMethod(HashMap, HttpServletRequest), or
        // NoSuchMethodException is thrown.
        Method doMethod = controller.getClass().getMethod("doMethod", HashMap.class, HttpServletRequest.class);
        try {
            return doMethod.invoke(controller, dataMap, request);
        } catch (InvocationTargetException e) {
            // Rethrows the controller's own exception so callers see it directly. A cause that is
            // an Error leaves the wrapper to be thrown.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    private static HttpResponse<Object> success(Object data) {
        HttpResponse<Object> response = new HttpResponse<>();
        response.setData(data);
        return response;
    }

    /**
     * The message and code come from the caller, and the success flag is forced to false.
     */
    private static HttpResponse<String> failure(String message, String code) {
        HttpResponse<String> response = HttpResponse.createInstance(message, code);
        response.setSuccess(false);
        return response;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public HandlerInterceptorAdapter interceptor() {
        return interceptor;
    }

    @Override
    public RuleRecorder getRuleRecorder() {
        return RuleRecorder.getInstance();
    }
}
