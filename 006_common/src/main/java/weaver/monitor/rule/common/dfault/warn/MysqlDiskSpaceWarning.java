/*
 * Detects full database disks by opening a connection and running a query on each distinct MySQL
 * datasource configured for the E10 servers. A shared timestamp limits runs to one per five
 * minutes, and earlier calls get null. Datasource settings come from each server's Nacos
 * configuration and are deduplicated by JDBC URL. A SQLException matching one of two disk-full
 * signatures adds a HIGH warning tagged with the host parsed from that URL.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mysql.MysqlUtil;
import weaver.monitor.rule.common.upgrade.util.UpDBHelper;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.warn.WarnLevel;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.ContainerUtil;

public class MysqlDiskSpaceWarning implements WarnData {

    private static final Logger logger = Logger.getLogger(MysqlDiskSpaceWarning.class);

    // 上次执行检查的时间，用于限制5分钟内只检查一次
    private static final AtomicReference<Instant> lastAllowedTime = new AtomicReference<>(Instant.MIN);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {

        // Because the timestamp starts at Instant.MIN, the first call proceeds. A run at time t
        // stores t, and calls before t plus 300 seconds return null.
        Instant now = Instant.now();
        Instant lastRun = lastAllowedTime.get();
        if (now.isBefore(lastRun.plusSeconds(5 * 60))) {
            return null;
        }
        lastAllowedTime.set(now);
        // In new container deployments the server list comes from the UPGRADE-scoped manager
        // instead of the OTHER one.
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getE10ServerInfoList();
        if (ContainerUtil.isNewContainerDeploy()) {
            serverInfos = ServerInfoManager.getInstance(ActionType.UPGRADE).getE10ServerInfoList();
        }
        Map<String, Map<String, String>> allServerDbs = new HashMap<>();
        for (ServerInfo serverInfo : serverInfos) {
            Map<String, String> dbparamsMap = null;
            try {
                // If reading the config fails for one server, that server is skipped and the rest
                // are still probed.
                dbparamsMap = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("serverId", serverInfo.getId()));
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            // Servers with an empty config or no spring.datasource.url are dropped. Servers
            // sharing a URL collapse into one entry, the last one read replacing earlier ones, so
            // each database is probed once.
            if (!dbparamsMap.isEmpty() && dbparamsMap.get("spring.datasource.url") != null) {
                allServerDbs.put(dbparamsMap.get("spring.datasource.url"), dbparamsMap);
            }
        }
        WarnRawDataList warnRawDataList = WarnRawDataList.newWarnRawDataList();

        for (Map<String, String> dbparamsMap : allServerDbs.values()) {
            Connection conn = null;
            Statement stmt = null;
            ResultSet rs = null;
            try {
                // Only failure matters for the warning; a connection and query that succeed add
                // nothing to the list.
                conn = UpDBHelper.getConnection(dbparamsMap);

                stmt = conn.createStatement();
                rs = stmt.executeQuery("SELECT ID, USER, HOST, DB, COMMAND, TIME, STATE, INFO "
                        + "FROM INFORMATION_SCHEMA.PROCESSLIST "
                        + "WHERE INFO IS NOT NULL "
                        + "ORDER BY TIME DESC "
                        + "LIMIT 100");
            } catch (SQLException e) {
                // Error code 1114 with "is full" in the message, or code 3 with "No space left on
                // device", adds one HIGH warning for that database. Other SQLExceptions add
                // nothing, while non-SQL exceptions propagate out of getData after the finally
                // block.
                if (e.getErrorCode() == 1114 && e.getMessage().contains("is full")) {
                    System.err.println("MySQL 内部操作失败：磁盘空间不足！");
                    warnRawDataList.addData(WarnRawData.builder().data("数据库磁盘已满，请立即检查！").warnLevel(WarnLevel.HIGH)
                            .ip(MysqlUtil.extractHostFromMysqlUrl(dbparamsMap.get("spring.datasource.url")))
                            .build());
                } else if (e.getErrorCode() == 3 && e.getMessage().contains("No space left on device")) {
                    warnRawDataList.addData(WarnRawData.builder().data("数据库磁盘已满，请立即检查！").warnLevel(WarnLevel.HIGH)
                            .ip(MysqlUtil.extractHostFromMysqlUrl(dbparamsMap.get("spring.datasource.url")))
                            .build());
                }
            } finally {
                // Each close is attempted separately so that a failure closing one resource does
                // not stop the others from closing.
                try {
                    if (rs != null) rs.close();
                } catch (Exception ignored) {
                }
                try {
                    if (stmt != null) stmt.close();
                } catch (Exception ignored) {
                }
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // An empty list means the databases were probed and none matched a disk-full signature,
        // unlike the null returned while throttled.
        return warnRawDataList;
    }
}
