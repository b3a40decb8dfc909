/*
 * Builds the dashboard's system card as one insertion-ordered map: properties of the monitor's own
 * JVM and host, plus two counts read through the Spring JdbcTemplate. There is a single eagerly
 * created instance, reached through getInstance.
 */
package weaver.monitor.rule.common.ui.services;

import java.lang.management.ManagementFactory;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * The monitor's own system, for the dashboard's system card.
 */
public class SystemInfoService {

    /**
     * Created when the class loads; the private constructor keeps it the only instance.
     */
    private static final SystemInfoService instance = new SystemInfoService();

    private SystemInfoService() {
    }

    public static SystemInfoService getInstance() {
        return instance;
    }

    /**
     * The operating system and Java of the monitor, its start time, and how many machines and
     * services it watches.
     */
    public Map<String, Object> getSystemInfo() {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        Map<String, Object> rs = new LinkedHashMap<>();
        rs.put("osName", System.getProperty("os.name"));
        rs.put("osArch", System.getProperty("os.arch"));
        rs.put("javaVersion", System.getProperty("java.version"));
        rs.put("processors", Runtime.getRuntime().availableProcessors());
        // The JVM's start time, in milliseconds since the epoch.
        rs.put("startTime", ManagementFactory.getRuntimeMXBean().getStartTime());
        rs.put("machineCount", jdbcTemplate.queryForObject("select count(*) from machine_info where enable='1'", Integer.class));
        // Counts only enabled services on enabled machines. The inner join drops any service whose
        // machine row is missing.
        rs.put("serverCount", jdbcTemplate.queryForObject(
                "select count(*) from server_info s join machine_info m on s.machine_id=m.id where s.enable='1' and m.enable='1'", Integer.class));
        return rs;
    }
}
