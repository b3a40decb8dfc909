/*
 * Singleton that lists the rows of around_server for one type, leaving out deleted rows and
 * ordering by id, as ServerInfo objects.
 */
package weaver.monitor.rule.common.bus.complexOpe;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.util.SpringContextUtil;

/**
 * The services around the managed application (table around_server: Nacos, Elasticsearch, ...).
 */
public class AroundServerAction {

    private static final AroundServerAction instance = new AroundServerAction();

    private AroundServerAction() {
    }

    public static AroundServerAction getInstance() {
        return instance;
    }

    /**
     * The registered (not deleted) services of the type, e.g. "elasticsearch", each with its
     * address; empty when there is none.
     */
    public List<ServerInfo> getAvailableMonitorServer(String type) {
        // The bean is looked up on each call, so creating the singleton needs no Spring context.
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        return jdbcTemplate.query("select id, type, ip, port, username, password from around_server where type=? and deleted=0 order by id",
                (rs, i) -> {
                    ServerInfo serverInfo = new ServerInfo();
                    serverInfo.setId(rs.getString("id"));
                    // The query reads no name, so the type serves as both the service name and the
                    // service type.
                    serverInfo.setServerName(rs.getString("type"));
                    serverInfo.setServertype(rs.getString("type"));
                    serverInfo.setServerport(rs.getString("port"));
                    serverInfo.setServerUrl("http://" + rs.getString("ip") + ":" + rs.getString("port"));
                    serverInfo.setDbUser(rs.getString("username"));
                    serverInfo.setPassword(rs.getString("password"));
                    // A fresh MachineInfo that carries only the ip; its other fields keep their
                    // defaults, so it is not a machine_info record.
                    MachineInfo machineInfo = new MachineInfo();
                    machineInfo.setIp(rs.getString("ip"));
                    serverInfo.setMachineInfo(machineInfo);
                    return serverInfo;
                }, type);
    }
}
