/*
 * Checks that each MySQL instance listed in the mysqlSeting table has binary logging on, in row or
 * mixed format, at most once per configured check time. The time comes from warnCheck.properties
 * (default 06:05) and gates the whole run through WarnCheckTimeHelper.shouldCheck. Each row gets
 * its own connection from MysqlUtil, two SHOW VARIABLES queries run on it, and every failed
 * setting adds a WarnRawData keyed by mysqlname. The outcome is then stored with
 * WarnCheckTimeHelper.updateWarningStatus, and the list is returned only when it holds at least
 * one entry.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.mysql.MysqlUtil;
import weaver.monitor.rule.common.warn.common.WarnCheckTimeHelper;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * mysql监控通用规则
 */
public class MysqlLogWarning implements WarnData {
    private final static Logger logger = Logger.getLogger(MysqlLogWarning.class);
    /**
     * One name serves both as the suffix of the property key and as the identifier passed to
     * WarnCheckTimeHelper, so both calls always refer to the same check.
     */
    private static final String WARN_CLASS_NAME = "MysqlLogWarning";
    /**
     * Resolved from the Spring context when the object is built; it queries the monitor's own
     * database, not the monitored instances.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        // Reads the key warn.check.time.MysqlLogWarning; a missing or blank value falls back to
        // 06:05.
        String propLowLimitValue = PropUtil.getProperties(new File(RuntimeUtil.getMonitorAppConf(), "warnCheck.properties").getAbsolutePath(), "warn.check.time." + WARN_CLASS_NAME);
        if (StringUtils.isBlank(propLowLimitValue)) {
            propLowLimitValue = "06:05";
        }
        boolean shouldCheck = WarnCheckTimeHelper.shouldCheck(WARN_CLASS_NAME, propLowLimitValue);
        if (!shouldCheck) {
            // Outside the check time nothing is queried, and null means no data for the caller.
            return null;
        }
        WarnRawDataList warnRawDataList = WarnRawDataList.newWarnRawDataList();
        // mysqlseting mysql信息表
        List<Map<String, Object>> list = jdbcTemplate.queryForList("select id, url,mysqlname," +
                "sourceIP,name ,major,paw from mysqlSeting ");
        boolean hasWarning = false;
        for (Map<String, Object> map : list) {
            // Concatenating with "" turns a null column into the text "null" rather than a null
            // reference.
            String url = map.get("url") + "";
            String name = map.get("name") + "";
            String paw = map.get("paw") + "";
            String mysqlname = map.get("mysqlname") + "";
            Connection conn = MysqlUtil.getInstance().getConnection(url, name, paw);
            try {
                if (conn == null) {
                    // An instance that cannot be connected to is skipped without any warning.
                    continue;
                }
                PreparedStatement ps = conn.prepareStatement("SHOW VARIABLES LIKE 'log_bin'");
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    String Value = rs.getString("Value");
                    // Any value other than ON, ignoring case (for example OFF), adds a warning. If
                    // the query returns no row, nothing is added.
                    if (!StringUtils.equalsIgnoreCase(Value, "on")) {
                        hasWarning = true;
                        warnRawDataList.addData(WarnRawData.builder()
                                .key(mysqlname)
                                .data(true)
                                .detail("\r\nlog_bin:" + Value + ",mysql binLog没有开启！")
                                .build());
                    }
                }

                ps = conn.prepareStatement("SHOW VARIABLES LIKE 'binlog_format'");
                rs = ps.executeQuery();
                if (rs.next()) {
                    String Value = rs.getString("Value");
                    // Only MIXED or ROW pass, ignoring case; for example STATEMENT adds a warning.
                    // An instance failing both checks gets two entries under the same key.
                    if (!StringUtils.equalsIgnoreCase(Value, "mixed")
                            && !StringUtils.equalsIgnoreCase(Value, "row")) {
                        hasWarning = true;
                        warnRawDataList.addData(WarnRawData.builder()
                                .key(mysqlname)
                                .data(true)
                                .detail("\r\nlog_bin:" + Value + ",mysql 日志不符合要求（mixed/row）！")
                                .build());
                    }
                }

            } catch (Exception e) {
                // A failure in either query logs only the message and moves on to the next
                // instance. Entries already added for this instance are kept.
                logger.error("mysql监控采集数据失败：{}", e.getMessage());
            }
            // Runs after both the normal and the exception path, so the connection is released
            // even when a query throws.
            MysqlUtil.getInstance().closeConn(conn);
        }
        // The status is written on every run that passes the time gate, so a clean run resets an
        // earlier warning.
        if (hasWarning) {
            WarnCheckTimeHelper.updateWarningStatus(WARN_CLASS_NAME, true);
        } else {
            WarnCheckTimeHelper.updateWarningStatus(WARN_CLASS_NAME, false);
        }
        // Null again means nothing to report.
        return hasWarning ? warnRawDataList : null;
    }
}
