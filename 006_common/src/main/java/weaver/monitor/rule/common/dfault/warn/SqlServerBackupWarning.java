/*
 * Reports a SQL Server instance whose backup check returned "0", once the configured check time
 * says a check is due. getData reads the time from warnCheck.properties under
 * warn.check.time.SqlServerBackupWarning, using 06:05 when that value is blank. It then asks
 * WarnCheckTimeHelper whether to check and walks the results from SqlServerService. The first
 * entry whose back value is "0" records warning status true and yields a one-entry list. If the
 * list is empty or nothing matches, the status is recorded as false and null is returned.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.SqlServerDataDTO;
import weaver.monitor.bean.SqlServerDataWaring;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.ui.services.SqlServerService;
import weaver.monitor.rule.common.warn.common.WarnCheckTimeHelper;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.PropUtil;

public class SqlServerBackupWarning implements WarnData {

    private static final Logger logger = Logger.getLogger(SqlServerBackupWarning.class);
    /**
     * Serves as both the property-key suffix and the state key passed to WarnCheckTimeHelper, so
     * the two stay in step.
     */
    private static final String WARN_CLASS_NAME = "SqlServerBackupWarning";

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        // 获取配置的检查时间点
        String propTime = PropUtil.getProperties(
                new File(RuntimeUtil.getMonitorAppConf(), "warnCheck.properties").getAbsolutePath(),
                "warn.check.time." + WARN_CLASS_NAME
        );

        // 如果配置为空则使用默认值
        if (StringUtils.isBlank(propTime)) {
            // Used when the property file has no value, or only a blank one, for this key.
            propTime = "06:05";
        }

        // 检查是否应该执行检查
        if (!WarnCheckTimeHelper.shouldCheck(WARN_CLASS_NAME, propTime)) {
            // Not due: returns without updating the warning status, so the last recorded status is
            // kept.
            return null;
        }
        List<SqlServerDataWaring> sqlServerDataWarings = SqlServerService.getSqlServerDBBackWarings();
        // Assumes the service returns a list and never null; an empty list clears the status.
        if (sqlServerDataWarings.isEmpty()) {
            WarnCheckTimeHelper.updateWarningStatus(WARN_CLASS_NAME, false);
            return null;
        }
        boolean hasWarning = false;
        for (SqlServerDataWaring sqlServerDataWaring : sqlServerDataWarings) {
            for (SqlServerDataDTO sqlServerDataDTO : sqlServerDataWaring.getSqlServerDataDTOS()) {
                try {
                    logger.info("{}sqlServer备份查询结果:{}", sqlServerDataWaring.getSqlserverName(), sqlServerDataDTO.getBack());
                    // Blank backup values mean no result for that database, so they are skipped
                    // rather than counted as a failed backup.
                    if (StringUtils.isBlank(sqlServerDataDTO.getBack())) continue;
                    if(StringUtils.equalsIgnoreCase(sqlServerDataDTO.getBack(),"0")){
                        WarnCheckTimeHelper.updateWarningStatus(WARN_CLASS_NAME, true);
                        hasWarning = true;
                        String ip = sqlServerDataWaring.getSqlserverName().replace("-", ":");
                        return WarnRawDataList.newWarnRawDataList(WarnRawData.builder()
                                .ip(ip)
                                .key(sqlServerDataWaring.getSqlserverName())
                                .detail("(" + ip + ")")
                                .data(true)
                                .build());
                    }
                } catch (Exception e) {
                    // A failure on one entry is logged, and the loop moves on to the next entry.
                    logger.error("sqlserver备份检查异常", e);
                }
            }
        }
        // Reached only when no entry matched, because a match returns at once, so the status is
        // recorded as false here.
        if (!hasWarning) {
            WarnCheckTimeHelper.updateWarningStatus(WARN_CLASS_NAME, false);
        }
        return null;
    }

}
