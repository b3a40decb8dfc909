/*
 * Queries server_info joined to machine_info, always limited to rows enabled on both sides. Each
 * row maps to a ServerInfo that holds its MachineInfo from MachineInfoManager. Every public lookup
 * runs the shared SELECT plus a filter through query, usually ordered by sort_order. The
 * name-or-include lookup and the ip map load all enabled rows and then filter or group them in
 * Java. One instance is kept for each action type.
 */
package weaver.monitor.rule.common.base.scan.manager;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.IncludeServer;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.util.SpringContextUtil;

/**
 * Reads the services deployed on the machines (table server_info), each with its machine
 * (machine_info). Only enabled services on enabled machines are returned. One instance per kind of
 * action.
 */
public class ServerInfoManager {

    /**
     * EnumMap is not thread-safe, so getInstance is synchronized. A null action type throws.
     */
    private static final Map<ActionType, ServerInfoManager> INSTANCES = new EnumMap<>(ActionType.class);

    /** the service types of the E10 application: the micro services (Java) and the front end */
    private static final String E10_MICRO = "E10_MICRO";
    private static final String E10_FRONT = "E10_FRONT";

    private static final String SELECT = "select s.* from server_info s join machine_info m on s.machine_id=m.id"
            + " where s.enable='1' and m.enable='1'";

    /**
     * Resolved when an instance is created, so the first getInstance for a type needs the Spring
     * context to be ready.
     */
    private final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private ServerInfoManager() {
    }

    public static synchronized ServerInfoManager getInstance(ActionType actionType) {
        return INSTANCES.computeIfAbsent(actionType, a -> new ServerInfoManager());
    }

    public List<ServerInfo> getServerInfosByID(String id) {
        return query(SELECT + " and s.id=?", id);
    }

    public List<ServerInfo> getServerInfosByServerName(String serverName) {
        return query(SELECT + " and s.server_name=? order by s.sort_order", serverName);
    }

    public List<ServerInfo> getServerInfosByIp(String ip) {
        return query(SELECT + " and m.ip=? order by s.sort_order", ip);
    }

    public List<ServerInfo> getServerInfosByType(String serverType) {
        return query(SELECT + " and s.servertype=? order by s.sort_order", serverType);
    }

    /**
     * The services named serverName and those whose package includes a service of that name.
     */
    public List<ServerInfo> getServerInfoByServerNameOrServerInclude(String serverName) {
        List<ServerInfo> result = new ArrayList<>();
        // include_servers is JSON text, so the match on included service names is done here over
        // all enabled services. serverName must not be null.
        for (ServerInfo serverInfo : query(SELECT + " order by s.sort_order")) {
            boolean included = serverInfo.getIncludeServers() != null && serverInfo.getIncludeServers().stream()
                    .anyMatch(include -> serverName.equals(include.getServerName()));
            if (serverName.equals(serverInfo.getServerName()) || included) {
                result.add(serverInfo);
            }
        }
        return result;
    }

    /**
     * The services by the ip of their machine.
     */
    public Map<String, List<ServerInfo>> getIpKeyMap() {
        Map<String, List<ServerInfo>> map = new LinkedHashMap<>();
        for (ServerInfo serverInfo : query(SELECT + " order by s.sort_order")) {
            // The LinkedHashMap keeps the ips in the order their first service appears by
            // sort_order. For example, services on A, B, A give A with two entries, then B.
            map.computeIfAbsent(serverInfo.getMachineInfo().getIp(), ip -> new ArrayList<>()).add(serverInfo);
        }
        return map;
    }

    /**
     * The services of the E10 application: its micro services and its front end.
     */
    public List<ServerInfo> getE10ServerInfoList() {
        // The two placeholders are bound to E10_MICRO and E10_FRONT.
        return query(SELECT + " and s.servertype in (?,?) order by s.sort_order", E10_MICRO, E10_FRONT);
    }

    /**
     * The Java services of the E10 application (its micro services).
     */
    public List<ServerInfo> getAllE10JavaServerInfos() {
        return getServerInfosByType(E10_MICRO);
    }

    /**
     * The varargs are bound in order to the ? placeholders of sql.
     */
    private List<ServerInfo> query(String sql, Object... args) {
        return jdbcTemplate.query(sql, rowMapper, args);
    }

    /**
     * Runs once per row and asks MachineInfoManager for the machine each time.
     */
    private final RowMapper<ServerInfo> rowMapper = (rs, i) -> {
        ServerInfo serverInfo = new ServerInfo();
        serverInfo.setId(rs.getString("id"));
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(rs.getString("machine_id"));
        serverInfo.setMachineInfo(machineInfo);
        serverInfo.setServerName(rs.getString("server_name"));
        serverInfo.setShowName(rs.getString("show_name"));
        serverInfo.setServertype(rs.getString("servertype"));
        serverInfo.setServerport(rs.getString("serverport"));
        String serverUrl = rs.getString("server_url");
        serverInfo.setServerUrl(serverUrl != null ? serverUrl : "http://" + machineInfo.getIp() + ":" + rs.getString("serverport"));
        serverInfo.setRootdir(rs.getString("rootdir"));
        serverInfo.setServerDir(rs.getString("server_dir"));
        serverInfo.setInstallPath(rs.getString("install_path"));
        serverInfo.setRunType(rs.getString("run_type"));
        // getObject keeps a SQL NULL as null instead of turning it into 0.
        serverInfo.setIsMasterNode((Integer) rs.getObject("is_master_node"));
        serverInfo.setIsContainerDeploy((Integer) rs.getObject("is_container_deploy"));
        String includes = rs.getString("include_servers");
        // A null include_servers leaves includeServers unset, and the name-or-include lookup
        // checks for that.
        if (includes != null) {
            serverInfo.setIncludeServers(JSON.parseArray(includes, IncludeServer.class));
        }
        serverInfo.setSortOrder(rs.getString("sort_order"));
        serverInfo.setEnable(rs.getString("enable"));
        return serverInfo;
    };
}
