package weaver.monitor.rule.common.bus.complexOpe;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.util.UtilShell;

/**
 * Stops, starts and checks a service: on the monitor's own machine with its install path's
 * bin/stop.sh, start.sh, status.sh run here, on any other machine through its agent (module
 * e-monitor-robot: stopServer, startServer, serverStatus).
 */
public class ServerAction {

    private static final Logger logger = Logger.getLogger(ServerAction.class);

    static final String MODULE = "e-monitor-robot";

    private static final ServerAction instance = new ServerAction();

    public static ServerAction getInstance() {
        return instance;
    }

    /**
     * Stops the service whose id is the map's "id".
     *
     * @return whether the agent stopped it
     */
    public boolean stopServer(Map<String, Object> requestMap) {
        return call("stopServer", requestMap);
    }

    /**
     * Starts the service whose id is the map's "id".
     *
     * @return whether the agent started it
     */
    public boolean startServer(Map<String, Object> requestMap) {
        return call("startServer", requestMap);
    }

    /**
     * The service with its status (serverstatus: STATUS_START running, STATUS_STOP stopped,
     * CHECK_ERR when its agent can't tell).
     */
    public ServerInfo getStatus(ServerInfo serverInfo) {
        JSONObject answer = post("serverStatus", serverInfo);
        if (answer == null) {
            serverInfo.setServerstatus(ServerInfo.CHECK_ERR);
        } else {
            serverInfo.setServerstatus("1".equals(answer.getString("status")) && answer.getBooleanValue("result")
                    ? ServerInfo.STATUS_START : ServerInfo.STATUS_STOP);
        }
        return serverInfo;
    }

    private boolean call(String method, Map<String, Object> requestMap) {
        List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(String.valueOf(requestMap.get("id")));
        if (servers.isEmpty()) {
            logger.warn("{}: no service {}", method, requestMap.get("id"));
            return false;
        }
        JSONObject answer = post(method, servers.get(0));
        boolean ok = answer != null && "1".equals(answer.getString("status"));
        logger.info("{} {}: {}", method, servers.get(0).getServerName(), ok ? "done" : answer);
        return ok;
    }

    private JSONObject post(String method, ServerInfo serverInfo) {
        if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
            return runHere(method, serverInfo);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("serverName", serverInfo.getServerName());
        params.put("installPath", serverInfo.getInstallPath());
        String answer = HttpClient.doPostSecurity(method, MODULE, serverInfo.getMachineInfo().getIp(), params, 120000, 10000);
        return answer == null ? null : JSON.parseObject(answer);
    }

    /** the service's script on this machine, answered as its agent answers (status, result) */
    private JSONObject runHere(String method, ServerInfo serverInfo) {
        String script = method.equals("stopServer") ? "stop.sh" : method.equals("startServer") ? "start.sh" : "status.sh";
        String code = UtilShell.getInstance().doLinuxShell(new ArrayList<>(Arrays.asList("sh", "-c",
                "sh " + script + " > " + script + ".out 2>&1; echo $?")), new File(serverInfo.getInstallPath(), "bin"),
                "", 120000L, method, "utf-8", true).trim();
        JSONObject answer = new JSONObject();
        answer.put("status", method.equals("serverStatus") || code.equals("0") ? "1" : "0");
        answer.put("result", method.equals("serverStatus") ? code.equals("0") : code);
        return answer;
    }
}
