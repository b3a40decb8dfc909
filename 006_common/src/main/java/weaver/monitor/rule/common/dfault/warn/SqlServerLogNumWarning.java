/*
 * Reports SQL Server transaction-log figures once the configured check time says a check is due.
 * getData reads the time from warnCheck.properties under warn.check.time.SqlServerLogNumWarning,
 * using 06:05 when that value is blank. It then asks WarnCheckTimeHelper whether to check and
 * walks the results from SqlServerService. The first entry with a non-null log number records
 * warning status true and returns that number as a double in a one-entry list. An empty list, or
 * no usable entry, records false and returns null.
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

public class SqlServerLogNumWarning implements WarnData {

    private static final Logger logger = Logger.getLogger(SqlServerLogNumWarning.class);
    /**
     * Serves as both the property-key suffix and the WarnCheckTimeHelper state key.
     */
    private static final String WARN_CLASS_NAME = "SqlServerLogNumWarning";

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        // 获取配置的检查时间点
        String propTime = PropUtil.getProperties(
                new File(RuntimeUtil.getMonitorAppConf(), "warnCheck.properties").getAbsolutePath(),
                "warn.check.time." + WARN_CLASS_NAME
        );
        
        // 如果配置为空则使用默认值
        if (StringUtils.isBlank(propTime)) {
            propTime = "06:05";
        }
        
        // 检查是否应该执行检查
        if (!WarnCheckTimeHelper.shouldCheck(WARN_CLASS_NAME, propTime)) {
            // Not due: returns without updating the stored warning status.
            return null;
        }

        List<SqlServerDataWaring> sqlServerDataWarings = SqlServerService.getSqlServerLogNumWarings();
        // Assumes a non-null list; an empty list clears the status.
        if (sqlServerDataWarings.isEmpty()) {
            WarnCheckTimeHelper.updateWarningStatus(WARN_CLASS_NAME, false);
            return null;
        }
        boolean hasWarning = false;
        for (SqlServerDataWaring sqlServerDataWaring : sqlServerDataWarings) {
            for (SqlServerDataDTO sqlServerDataDTO : sqlServerDataWaring.getSqlServerDataDTOS()) {
                try {
                    logger.info("{}事务日志查询结果:{}", sqlServerDataWaring.getSqlserverName(), sqlServerDataDTO.getLognum());
                    // Only null is skipped, so any present value raises a warning whatever its
                    // size.
                    if (sqlServerDataDTO.getLognum() == null) continue;
                    // The status is set before parsing. If Double.parseDouble then throws, the
                    // catch logs the error and the loop goes on, but hasWarning is already true,
                    // so the final false update is skipped.
                    WarnCheckTimeHelper.updateWarningStatus(WARN_CLASS_NAME, true);
                    hasWarning = true;
                    // The hyphen in the server name becomes a colon for the IP and detail; for
                    // example "db1-1433" gives ip "db1:1433" and detail "(db1:1433)".
                    return WarnRawDataList.newWarnRawDataList(WarnRawData.builder()
                            .ip(sqlServerDataWaring.getSqlserverName().replace("-", ":"))
                            .key(sqlServerDataWaring.getSqlserverName())
                            .detail("(" + sqlServerDataWaring.getSqlserverName().replace("-", ":") + ")")
                            .data(Double.parseDouble(sqlServerDataDTO.getLognum()))
                            .build());
                } catch (Exception e) {
                    // The error is logged per entry, and the remaining entries are still examined.
                    logger.error("sqlserver事务日志检查异常", e);
                }
            }
        }
        if (!hasWarning) {
            WarnCheckTimeHelper.updateWarningStatus(WARN_CLASS_NAME, false);
        }
        return null;
    }

}
