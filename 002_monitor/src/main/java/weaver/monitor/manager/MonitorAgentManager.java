/*
 * Keeps the monitoragent table of monitoring agents through a Spring JdbcTemplate and tracks agent
 * heartbeats. The register and update methods write rows matched by ID, ip or machine_id. The row
 * with ID '1' is the local agent, and the status and repair logic skip it. updateStatus records
 * the last heartbeat time per IP in a static map. Outside the new container deployment, a thread
 * started by the singleton constructor reads that map every 30 seconds and marks agents online or
 * offline.
 */
package weaver.monitor.manager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

public class MonitorAgentManager {
    private static final Logger logger = Logger.getLogger(MonitorAgentManager.class) ;
    /**
     * Maps an agent IP to its last heartbeat time in milliseconds. updateStatus writes it and
     * CheckMonitorStatus reads it; the map is shared by all threads.
     */
    private static ConcurrentHashMap<String, Long> agentStatusTime = new ConcurrentHashMap<>();
    /**
     * Fetched once, when the singleton is built.
     */
    private JdbcTemplate jdbcTemplate =  SpringContextUtil.getBean(JdbcTemplate.class);
    private static ConcurrentHashMap<String,String> clientIdCache = new ConcurrentHashMap<String, String>();
    /**
     * Runs once through the holder. The status checker gets its own one-thread pool and starts
     * only outside the new container deployment.
     */
    private MonitorAgentManager() {
        if (!ContainerUtil.isNewContainerDeploy()) {
            // 开启监控，定时检测代理状态是否异常
            ExecutorFactory.getFixedThreadPool("checkMonitorStatus-thread", 1).execute(new CheckMonitorStatus());
        }
    }

    public void unRegister(String machineId) {
        String sql = "delete from monitoragent where machine_id=?";
        jdbcTemplate.update(sql, new Object[]{machineId});
    }

    /**
     * 容器化环境根据服务名称移除Agent
     * @param serverName
     */
    public void delAgentInContainerEnvByServerName(String serverName) {
        // The row whose machine_id equals this fixed value is kept. Every other agent row of
        // machines with the given server name is deleted.
        String agentId = "4a2d64d6-458d-4b37-98fd-045fd4ad22a5";
        String sql = "delete from monitoragent where machine_id in (select machine_id from server_info where server_name=?) and machine_id<>?";
        jdbcTemplate.update(sql, new Object[]{serverName,agentId});
    }

    /**
     * Same rule as the method above, but machines are matched by server_info id instead of server
     * name.
     */
    public void delAgentInContainerEnvByServerId(String serverId) {
        String agentId = "4a2d64d6-458d-4b37-98fd-045fd4ad22a5";
        String sql = "delete from monitoragent where machine_id in (select machine_id from server_info where id=?) and machine_id<>?";
        jdbcTemplate.update(sql, new Object[]{serverId,agentId});
    }

    /**
     * Any query error is logged, and an empty list is returned.
     */
    public List<Map<String, Object>> getAllAgent() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        try {
            list = jdbcTemplate.queryForList("select ID,ip,port,agenttype,code,monitorstatus,alias,machine_id from monitoragent");
        } catch (Exception e2) {
            logger.error("Unexpected error occur at getAllAgent of MonitorAgentManager , cause: ", e2);
        }
        return list;
    }

    /**
     * queryForMap throws unless exactly one row matches. The error is swallowed, so zero or
     * several matches both give an empty map.
     */
    public Map<String, Object> getAgentByIp(String ip) {
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            map = jdbcTemplate.queryForMap("select ID,ip,port,agenttype,monitorstatus,alias from monitoragent where ip=?", new Object[]{ip});
        } catch (Exception e2) {
        }
        return map;
    }

    /**
     * Same single-row rule as getAgentByIp; this query also returns is_container_deploy.
     */
    public Map<String, Object> getAgentByMachineId(String machineId) {
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            map = jdbcTemplate.queryForMap("select ID,ip,port,agenttype,monitorstatus,alias,is_container_deploy from monitoragent where machine_id=?", new Object[]{machineId});
        } catch (Exception e2) {
        }
        return map;
    }

    public Map<String, Object> getAgentById(String id) {
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            map = jdbcTemplate.queryForMap("select ID,ip,port,agenttype,monitorstatus,alias,machine_id from monitoragent where ID=?", new Object[]{id});
        } catch (Exception e2) {
        }
        return map;
    }

    /**
     * The local agent is the row with ID '1'. The result is empty when that row is missing.
     */
    public Map<String, Object> getLocalAgent() {
        return getAgentById("1");
    }

    /**
     * Upserts the local agent. A non-empty lookup means the row exists, so only ip and machine_id
     * change. Otherwise a row is inserted with port 9081 and status 1. Errors are printed, not
     * thrown.
     */
    public void setLocalAgent() {
        try {
            String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
            String machineId = MachineInfoManager.getInstance().getLocalMachine().getId();
            if (getLocalAgent().size() > 0) {
                jdbcTemplate.update("update monitoragent set ip=?,machine_id=? where id='1'", new Object[]{ip, machineId});
            } else {
                String sql = "insert into monitoragent(ID,ip,port,code,agenttype,alias,machine_id,monitorstatus) values('1',?,'9081',null,'',null,?,1)";
                jdbcTemplate.update(sql, new Object[]{ip, machineId});
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Built on the first getInstance call, which also starts the status checker.
     */
    private static class MonitorAgentManagerHolder {
        private final static MonitorAgentManager MONITOR_AGENT_MANAGER = new MonitorAgentManager();
    }

    public static MonitorAgentManager getInstance() {
        return MonitorAgentManagerHolder.MONITOR_AGENT_MANAGER;
    }

    /**
     * 排查修复数据
     */
    public void repairData() {
        try {
            List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableMachineInfo();
            List<Map<String, Object>> monitoragents = getAllAgent();
            String UpSql = "update monitoragent set machine_id=? where machine_id=?";
            String delSql = "delete from monitoragent where machine_id=?";
            for (Map<String, Object> monitoragent : monitoragents) {
                String monitorAgentId = (String) monitoragent.get("ID");
                String monitorAgentMachineId = (String) monitoragent.get("machine_id");
                if (!monitorAgentId.equals("1")) {
                    List<MachineInfo> findMachineInfo = machineInfos.stream().filter(machineInfo -> machineInfo.getIp().equals(monitoragent.get("ip"))).collect(Collectors.toList());
                    if (findMachineInfo.size() > 0 && !findMachineInfo.get(0).getId().equals(monitorAgentMachineId)) {
                        jdbcTemplate.update(UpSql, new Object[]{findMachineInfo.get(0).getId(), monitorAgentMachineId});
                        logger.info("修正monitoragent中machineId{}为{}", monitorAgentMachineId, findMachineInfo.get(0).getId());
                    } else if (findMachineInfo.size() == 0 && "0".equals(String.valueOf(monitoragent.get("monitorstatus")))) {
                        jdbcTemplate.update(delSql, new Object[]{monitorAgentMachineId});
                        logger.info("修正monitoragent中清理{}", monitoragent);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("修正数据错误", e);
        }

    }

    /**
     * Returns null when no row matches. Several matches raise a different exception, which is
     * logged and also gives null.
     */
    public String getClientIdByMachineId(String machineId){
        String clientId = null;
        try {
            try {
                clientId = jdbcTemplate.queryForObject("select code from monitoragent where machine_id=?",String.class, new Object[]{machineId});
            } catch (EmptyResultDataAccessException e) {
                logger.debug("serverid is empty!");
            }
        } catch (Exception e2) {
            logger.error("Unexpected error occur at getClientIdByMachineId of MonitorAgentManager , cause: ",e2);
        }
        return clientId;
    }

    public void register(String ip, String monitorId, String serverIdFromDb, String clientId) {
        List<String> tmp = new ArrayList<>(Arrays.asList(monitorId.split("/")[0].split(":")));
        String port = tmp.get(tmp.size() - 1);
        // Upserts by ip. The update path also overwrites ID, machine_id and code.
        int count = jdbcTemplate.queryForObject("select count(1) from monitoragent where ip=?", new Object[]{ip}, Integer.class);
        if (count == 0) {
            String sql = "insert into monitoragent(ID,machine_id,ip,port,code,agenttype)values(?,?,?,?,?,?)";
            jdbcTemplate.update(sql, new Object[]{monitorId, serverIdFromDb, ip, port, clientId, ""});
        } else {
            String sql = "update monitoragent set ID=?,machine_id=?,port=?,code=?,agenttype=? where ip=?";
            jdbcTemplate.update(sql, new Object[]{monitorId, serverIdFromDb, port, clientId, "", ip});
        }
    }

    public void registerInContainerEnv(String ip, String monitorId, String clientId) {
        // queryForObject throws unless exactly one enabled machine has machine_name equal to
        // monitorId, so registration then fails before any write.
        String machineId = jdbcTemplate.queryForObject("select id from machine_info where machine_name=? and enable=1",new Object[]{monitorId},String.class);
        int count = jdbcTemplate.queryForObject("select count(1) from monitoragent where ID=?", new Object[]{monitorId}, Integer.class);
        // New rows get a null port, status 1 and the container flag. The update path leaves ip and
        // code unchanged.
        if (count == 0) {
            String sql = "insert into monitoragent(ID,machine_id,ip,port,code,agenttype,monitorstatus,is_container_deploy)values(?,?,?,?,?,?,1,1)";
            jdbcTemplate.update(sql, new Object[]{monitorId, machineId, ip, null, clientId, ""});
        } else {
            String sql = "update monitoragent set monitorstatus=1,machine_id=?,is_container_deploy=? where ID=?";
            jdbcTemplate.update(sql, new Object[]{machineId,1,monitorId});
        }
    }
    /**
     * This method and the ip and container-flag setters below all mark the matched rows online
     * (monitorstatus 1) as well.
     */
    public void updateClientId(String clientId, String monitorId) {
        jdbcTemplate.update("update monitoragent set code=?,monitorstatus=1 where ID=?", new Object[]{clientId, monitorId});
    }
    public void updateClientIdByIp(String clientId, String ip) {
        jdbcTemplate.update("update monitoragent set code=?,monitorstatus=1 where ip=?", new Object[]{clientId, ip});
    }
    public void updateClientIp(String ip) {
        // Matches rows by port 9081, the port setLocalAgent inserts.
        jdbcTemplate.update("update monitoragent set ip=?,monitorstatus=1 where port=9081", new Object[]{ip});
    }
    public void updateIp(String oldIp, String newIp) {
        jdbcTemplate.update("update monitoragent set ip=?,monitorstatus=1 where ip=?", new Object[]{newIp, oldIp});
    }
    public void updateIpByMachineId(String machineId, String newIp) {
        jdbcTemplate.update("update monitoragent set ip=?,monitorstatus=1 where machine_id=?", new Object[]{newIp, machineId});
    }
    public void updateisContainerDeployByMachineId(String machineId, Integer inContainerDeploy) {
        jdbcTemplate.update("update monitoragent set is_container_deploy=?,monitorstatus=1 where machine_id=?", new Object[]{inContainerDeploy, machineId});
    }
    public void updateStatusByIp(String ip, Integer monitorstatus) {
        jdbcTemplate.update("update monitoragent set monitorstatus=? where ip=?", new Object[]{monitorstatus, ip});
    }
    public void updateStaus(String id, Integer monitorstatus) {
        jdbcTemplate.update("update monitoragent set monitorstatus=? where ID=?", new Object[]{monitorstatus, id});
    }
    /**
     * Handles a heartbeat from ip. The time is stored only if some non-local agent has that IP.
     * Status is written only when it is null or 0, which avoids a write on every heartbeat. The
     * (int) cast expects the status column to arrive as an Integer.
     */
    public void updateStatus(String ip) {
        Long now = System.currentTimeMillis();
        List<Map<String, Object>> agents = getAllAgent();
        for (Map<String, Object> agent : agents) {
            if (agent.get("ID").equals("1")) {
                continue;
            }
            // 根据ip调整状态,如果ip不同，则不处理
            if (!agent.get("ip").equals(ip)) {
                continue;
            }
            agentStatusTime.put(ip, now);
            if (agent.get("monitorstatus") == null || ((int) agent.get("monitorstatus")) == 0) {
                agent.put("monitorstatus", 1);
                MonitorAgentManager.getInstance().updateStaus(agent.get("ID") + "", (Integer) agent.get("monitorstatus"));
            }
        }
    }

    /**
     * Runs forever, every 30 seconds. An agent with no recorded heartbeat, or one older than 30
     * seconds, gets status 0; otherwise it gets 1. Example: last beat at 100000 and now at 135000
     * gives 35000 > 30000, so the agent is offline. Each agent's status is rewritten on every
     * pass.
     */
    private static class CheckMonitorStatus implements Runnable {
        @Override
        public void run() {
            while (true) {
                try {
                    // Checked at the start of every loop, so the thread ends once the deployment
                    // switches to the new container mode.
                    if (ContainerUtil.isNewContainerDeploy()) {
                        logger.info("容器化环境退出更新代理状态");
                        return;
                    }
                    // 查询所有代理状态，30秒没有数据过来，则置未心跳状态
                    Thread.sleep(30 * 1000);
                    Long now = System.currentTimeMillis();
                    List<Map<String, Object>> agents = MonitorAgentManager.getInstance().getAllAgent();
                    for (Map<String, Object> agent : agents) {
                        try {
                            if ("1".equals(agent.get("ID"))) {
                                continue;
                            }
                            if (!agentStatusTime.containsKey(agent.get("ip") + "")) {
                                agent.put("monitorstatus", 0);
                                MonitorAgentManager.getInstance().updateStaus(agent.get("ID") + "", (Integer) agent.get("monitorstatus"));
                                continue;
                            }
                            if (now - agentStatusTime.get(agent.get("ip") + "") > 30 * 1000) {
                                agent.put("monitorstatus", 0);
                                MonitorAgentManager.getInstance().updateStaus(agent.get("ID") + "", (Integer) agent.get("monitorstatus"));
                                continue;
                            }
                            agent.put("monitorstatus", 1);
                            MonitorAgentManager.getInstance().updateStaus(agent.get("ID") + "", (Integer) agent.get("monitorstatus"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
