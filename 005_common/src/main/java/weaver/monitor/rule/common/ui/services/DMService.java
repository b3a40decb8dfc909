/*
 * For each data source of type dm, runs one statistics-age query and gathers its messages into an
 * ordered map keyed by the source's name.
 */
package weaver.monitor.rule.common.ui.services;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.MonitorDataSource;

/**
 * DM checks over the data sources of type dm (monitor_datasource), keyed by the data source's name.
 */
public class DMService {

    private static final Logger logger = Logger.getLogger(DMService.class);

    /**
     * Matches tables outside the listed system owners that were never analyzed or were analyzed
     * more than ? days ago; SYSDATE minus a number subtracts days, so day 7 finds statistics older
     * than a week.
     */
    private static final String ANALYZED_SQL = "SELECT owner, table_name, last_analyzed FROM dba_tables "
            + "WHERE owner NOT IN ('SYS', 'SYSDBA', 'SYSAUDITOR', 'SYSSSO', 'CTISYS') "
            + "AND (last_analyzed IS NULL OR last_analyzed < SYSDATE - CAST(? AS NUMBER))";

    /**
     * Per database: one item per user table whose statistics are older than the given days, or "ok".
     */
    public static Map<String, Set<String>> checkDMAnalyzed(int day) {
        Map<String, Set<String>> rs = new LinkedHashMap<>();
        for (MonitorDataSource ds : OracleService.dataSources("dm")) {
            try (Connection conn = OracleService.connect(ds); PreparedStatement ps = conn.prepareStatement(ANALYZED_SQL)) {
                ps.setInt(1, day);
                Set<String> items = new LinkedHashSet<>();
                try (ResultSet r = ps.executeQuery()) {
                    while (r.next()) {
                        items.add("表" + r.getString(1) + "." + r.getString(2) + "超过" + day + "天未更新统计信息");
                    }
                }
                // A source with no stale tables maps to the single item "ok", while a source whose
                // connection or query throws is only logged and left out of the map, so a missing
                // name marks a failed check.
                if (items.isEmpty()) {
                    items.add("ok");
                }
                rs.put(ds.getName(), items);
            } catch (Exception e) {
                logger.error("查询达梦统计信息失败：{}，{}", ds.getName(), e.getMessage());
            }
        }
        return rs;
    }
}
