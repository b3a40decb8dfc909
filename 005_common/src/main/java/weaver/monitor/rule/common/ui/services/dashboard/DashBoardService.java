package weaver.monitor.rule.common.ui.services.dashboard;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.mapper.WarningMessageMapper;
import weaver.monitor.rule.common.ui.services.ResourceCenterService;
import weaver.monitor.util.SpringContextUtil;

/**
 * The dashboard's cards, read from the monitor's tables.
 */
public class DashBoardService {

    private static final DashBoardService instance = new DashBoardService();

    private static final int DEFAULT_COUNT = 10;
    private static final long DAY = 24L * 3600 * 1000;

    private DashBoardService() {
    }

    public static DashBoardService getInstance() {
        return instance;
    }

    private static JdbcTemplate jdbc() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /**
     * The agents (table monitoragent): how many there are and how many are online (monitorstatus 1).
     */
    public Map<String, Object> getMonitorStatus() {
        Map<String, Object> rs = new LinkedHashMap<>();
        int total = jdbc().queryForObject("select count(*) from monitoragent", Integer.class);
        int online = jdbc().queryForObject("select count(*) from monitoragent where monitorstatus=1", Integer.class);
        rs.put("agentTotal", total);
        rs.put("agentOnline", online);
        rs.put("agentOffline", total - online);
        return rs;
    }

    /**
     * The services of the latest install task by status (0 to 5), as the resource center counts them.
     */
    public Object getServerStatus() {
        return new ResourceCenterService().serverCount(new HashMap<>());
    }

    /**
     * The newest entries of the operation log; count null means 10.
     */
    public List<Map<String, Object>> getOptionLog(Integer count) {
        return jdbc().queryForList("select * from operationlog order by operation_time desc limit ?", count == null ? DEFAULT_COUNT : count);
    }

    /**
     * The warnings of the last time milliseconds (null: one day) by level: {level: count}.
     */
    public Map<Integer, Long> getWarnStatistics(Long time) {
        Date since = new Date(System.currentTimeMillis() - (time == null ? DAY : time));
        Map<Integer, Long> rs = new HashMap<>();
        for (WarningMessage message : mapper().selectList(new QueryWrapper<WarningMessage>().ge("time", since))) {
            rs.merge(message.getLevel(), 1L, Long::sum);
        }
        return rs;
    }

    /**
     * The ten newest warnings.
     */
    public List<WarningMessage> getWarningList() {
        return mapper().selectList(new QueryWrapper<WarningMessage>().orderByDesc("time").last("limit " + DEFAULT_COUNT));
    }

    /**
     * The machines' overview (machines, agents online) and the topNum machines (null: 5) with the
     * highest CPU use, averaged over each machine's last num samples (null: 5) of cpu_info.
     */
    public Map<String, Object> getServerLoad(Integer num, Integer topNum) {
        int samples = num == null ? 5 : num;
        int top = topNum == null ? 5 : topNum;
        List<Map<String, Object>> loads = new ArrayList<>();
        for (Map<String, Object> machine : jdbc().queryForList("select id, ip, machine_name from machine_info where enable='1' order by sort_order")) {
            List<Double> cpus = jdbc().queryForList("select total_cpu from cpu_info where ip=? order by info_time desc limit ?",
                    Double.class, machine.get("ip"), samples);
            if (cpus.isEmpty()) {
                continue;
            }
            Map<String, Object> load = new LinkedHashMap<>();
            load.put("ip", machine.get("ip"));
            load.put("machineName", machine.get("machine_name"));
            load.put("cpu", cpus.stream().mapToDouble(Double::doubleValue).average().orElse(0));
            loads.add(load);
        }
        loads.sort((a, b) -> Double.compare((Double) b.get("cpu"), (Double) a.get("cpu")));
        Map<String, Object> rs = new LinkedHashMap<>();
        rs.put("machineCount", jdbc().queryForObject("select count(*) from machine_info where enable='1'", Integer.class));
        rs.put("monitorStatus", getMonitorStatus());
        rs.put("loadTop", loads.subList(0, Math.min(top, loads.size())));
        return rs;
    }

    private static WarningMessageMapper mapper() {
        return SpringContextUtil.getBean(WarningMessageMapper.class);
    }
}
