package weaver.monitor.rule.common.ui.services;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import weaver.monitor.bean.SqlServerDataDTO;
import weaver.monitor.bean.SqlServerDataWaring;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.MonitorDataSource;

/**
 * SQL Server checks over the data sources of type sqlserver (monitor_datasource); the name of a data
 * source (host-port) names the server in the results. A server that can not be read is left out.
 */
public class SqlServerService {

    private static final Logger logger = Logger.getLogger(SqlServerService.class);

    /** per user database: 1 when it has a full backup finished in the last day, else 0 */
    private static final String BACKUP_SQL = "SELECT d.name, CASE WHEN MAX(b.backup_finish_date) >= DATEADD(day, -1, CURRENT_TIMESTAMP) "
            + "THEN '1' ELSE '0' END AS back FROM sys.databases d "
            + "LEFT JOIN msdb.dbo.backupset b ON b.database_name = d.name AND b.type = 'D' "
            + "WHERE d.database_id > 4 GROUP BY d.name";

    /** the used share of the transaction log, percent */
    private static final String LOG_SQL = "SELECT used_log_space_in_percent FROM sys.dm_db_log_space_usage";

    public static List<SqlServerDataWaring> getSqlServerDBBackWarings() {
        List<SqlServerDataWaring> rs = new ArrayList<>();
        for (MonitorDataSource ds : OracleService.dataSources("sqlserver")) {
            try (Connection conn = OracleService.connect(ds); PreparedStatement ps = conn.prepareStatement(BACKUP_SQL);
                 ResultSet r = ps.executeQuery()) {
                List<SqlServerDataDTO> data = new ArrayList<>();
                while (r.next()) {
                    data.add(SqlServerDataDTO.builder().tableName(r.getString(1)).back(r.getString(2)).build());
                }
                rs.add(SqlServerDataWaring.builder().sqlserverName(ds.getName()).sqlServerDataDTOS(data).build());
            } catch (Exception e) {
                logger.error("查询sqlserver备份失败：{}，{}", ds.getName(), e.getMessage());
            }
        }
        return rs;
    }

    public static List<SqlServerDataWaring> getSqlServerLogNumWarings() {
        List<SqlServerDataWaring> rs = new ArrayList<>();
        for (MonitorDataSource ds : OracleService.dataSources("sqlserver")) {
            try (Connection conn = OracleService.connect(ds); PreparedStatement ps = conn.prepareStatement(LOG_SQL);
                 ResultSet r = ps.executeQuery()) {
                List<SqlServerDataDTO> data = new ArrayList<>();
                while (r.next()) {
                    data.add(SqlServerDataDTO.builder().lognum(r.getString(1)).build());
                }
                rs.add(SqlServerDataWaring.builder().sqlserverName(ds.getName()).sqlServerDataDTOS(data).build());
            } catch (Exception e) {
                logger.error("查询sqlserver事务日志失败：{}，{}", ds.getName(), e.getMessage());
            }
        }
        return rs;
    }
}
