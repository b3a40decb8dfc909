/*
 * Runs two Oracle queries against each data source of type oracle and wraps each database's rows
 * in one OracleDataWaring named after that data source. dataSources reads monitor_datasource
 * through the MyBatis-Plus mapper, and connect opens a new JDBC connection for each data source;
 * SqlServerService reuses both helpers. When one data source fails, the error is logged and only
 * that entry is skipped, so the loop goes on with the next. extractDays reads back the day count
 * that getOracleUserMessageWarings writes into its messages.
 */
package weaver.monitor.rule.common.ui.services;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.bean.OracleDataDTO;
import weaver.monitor.bean.OracleDataWaring;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.mapper.MonitorDataSourceMapper;
import weaver.monitor.util.SpringContextUtil;

/**
 * Oracle checks over the data sources of type oracle (monitor_datasource); the name of a data source
 * (host-port) names the database in the results. A database that can not be read is left out.
 */
public class OracleService {

    private static final Logger logger = Logger.getLogger(OracleService.class);

    /**
     * Usage is (total - free) * 100 / total, rounded to two places. The left join with NVL counts
     * a tablespace that has no free-space rows as fully used. For example, total 1000 MB with 250
     * MB free gives 75.00.
     */
    private static final String TABLESPACE_SQL = "SELECT a.tablespace_name, "
            + "ROUND((a.total - NVL(b.free, 0)) * 100 / a.total, 2) AS userpr "
            + "FROM (SELECT tablespace_name, SUM(bytes) AS total FROM dba_data_files GROUP BY tablespace_name) a "
            + "LEFT JOIN (SELECT tablespace_name, SUM(bytes) AS free FROM dba_free_space GROUP BY tablespace_name) b "
            + "ON a.tablespace_name = b.tablespace_name";

    /**
     * The bound value is the day window, cast so it can be added to SYSDATE as a number of days.
     * The condition is only an upper bound, so OPEN accounts whose expiry has already passed are
     * returned too.
     */
    private static final String USER_EXPIRY_SQL = "SELECT username, expiry_date FROM dba_users "
            + "WHERE account_status = 'OPEN' AND expiry_date IS NOT NULL AND expiry_date < SYSDATE + CAST(? AS NUMBER)";

    /**
     * Matches the first run of digits followed by 天, with optional blanks between them, as the
     * user messages write it.
     */
    private static final Pattern DAYS = Pattern.compile("(\\d+)\\s*天");

    /**
     * Every tablespace with its usage percent (userpr).
     */
    public static List<OracleDataWaring> getOracleTableWarings() {
        List<OracleDataWaring> rs = new ArrayList<>();
        for (MonitorDataSource ds : dataSources("oracle")) {
            // The connection, statement and result set close in reverse order when the block ends,
            // including when the query throws.
            try (Connection conn = connect(ds); PreparedStatement ps = conn.prepareStatement(TABLESPACE_SQL);
                 ResultSet r = ps.executeQuery()) {
                List<OracleDataDTO> data = new ArrayList<>();
                while (r.next()) {
                    // The tablespace name goes into the DTO's ecology field, and the percent is
                    // kept as the string the driver returns.
                    data.add(OracleDataDTO.builder().ecology(r.getString(1)).userpr(r.getString(2)).build());
                }
                // A database whose query returns no rows still gets an entry, with an empty list.
                rs.add(OracleDataWaring.builder().oracleName(ds.getName()).oracleData(data).build());
            } catch (Exception e) {
                logger.error("查询oracle表空间失败：{}，{}", ds.getName(), e.getMessage());
            }
        }
        return rs;
    }

    /**
     * Open users whose password expires within the given days, as "用户X的密码将在N天后过期".
     */
    public static List<OracleDataWaring> getOracleUserMessageWarings(int days) {
        List<OracleDataWaring> rs = new ArrayList<>();
        for (MonitorDataSource ds : dataSources("oracle")) {
            try (Connection conn = connect(ds); PreparedStatement ps = conn.prepareStatement(USER_EXPIRY_SQL)) {
                ps.setInt(1, days);
                List<String> messages = new ArrayList<>();
                try (ResultSet r = ps.executeQuery()) {
                    while (r.next()) {
                        Timestamp expiry = r.getTimestamp(2);
                        // Whole days left, truncated: an expiry 2.9 days ahead gives 2. An expiry
                        // already past would give a negative value, which is shown as 0.
                        long left = Math.max(0, TimeUnit.MILLISECONDS.toDays(expiry.getTime() - System.currentTimeMillis()));
                        messages.add("用户" + r.getString(1) + "的密码将在" + left + "天后过期");
                    }
                }
                // An entry is added even when no user matches, with an empty message list.
                rs.add(OracleDataWaring.builder().oracleName(ds.getName()).userMessages(messages).build());
            } catch (Exception e) {
                logger.error("查询oracle用户失败：{}，{}", ds.getName(), e.getMessage());
            }
        }
        return rs;
    }

    /**
     * The day count of a user message ("...N天..."), 0 when it has none.
     */
    public static Integer extractDays(String userMessage) {
        Matcher matcher = DAYS.matcher(userMessage);
        // Only the first match counts: "用户A的密码将在12天后过期" gives 12.
        return matcher.find() ? Integer.valueOf(matcher.group(1)) : 0;
    }

    /**
     * Selects data sources whose type column equals type exactly; SqlServerService calls this as
     * well.
     */
    static List<MonitorDataSource> dataSources(String type) {
        return SpringContextUtil.getBean(MonitorDataSourceMapper.class).selectList(
                new LambdaQueryWrapper<MonitorDataSource>().eq(MonitorDataSource::getType, type));
    }

    static Connection connect(MonitorDataSource ds) throws Exception {
        // The DriverManager login timeout is a global 10-second setting, so it applies to every
        // later DriverManager connection in this JVM. The driver is chosen from the URL.
        DriverManager.setLoginTimeout(10);
        return DriverManager.getConnection(ds.getUrl(), ds.getUsername(), ds.getPassword());
    }
}
