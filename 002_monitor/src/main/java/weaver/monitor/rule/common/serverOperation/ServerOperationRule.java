/*
 * Reads the CPU samples that agents store in table cpu_info. A single eagerly created instance,
 * reached through getInstance, gets the JdbcTemplate from the Spring context on each query and
 * maps each row to a CpuInfo, turning the timestamp into text.
 */
package weaver.monitor.rule.common.serverOperation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * Reads the machines' operating data the agents collect.
 */
public class ServerOperationRule {

    private static final ServerOperationRule instance = new ServerOperationRule();

    private ServerOperationRule() {
    }

    public static ServerOperationRule getInstance() {
        return instance;
    }

    /**
     * The CPU samples (table cpu_info) taken from start to end, oldest first.
     */
    public List<CpuInfo> queryCPUInfo(Date start, Date end) {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        // Created per call and used only by this call's row mapper, so no two queries share a
        // SimpleDateFormat.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // BETWEEN includes both ends, so samples taken exactly at start or at end are returned.
        return jdbcTemplate.query("select ip, info_time, total_cpu from cpu_info where info_time between ? and ? order by info_time",
                (rs, i) -> {
                    CpuInfo cpuInfo = new CpuInfo();
                    cpuInfo.setIp(rs.getString("ip"));
                    java.sql.Timestamp time = rs.getTimestamp("info_time");
                    cpuInfo.setInfoTime(time == null ? null : format.format(time));
                    // getFloat returns 0 for SQL NULL, so a missing total_cpu reads as 0.0, not
                    // null.
                    cpuInfo.setTotalCpu(rs.getFloat("total_cpu"));
                    return cpuInfo;
                }, start, end);
    }
}
