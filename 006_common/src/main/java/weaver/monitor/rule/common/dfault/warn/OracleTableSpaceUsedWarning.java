/*
 * Reports Oracle tablespace usage at most once per check time, read from warnCheck.properties
 * (default 06:05) and gated by WarnCheckTimeHelper. OracleService.getOracleTableWarings supplies
 * the per-instance data. Each tablespace entry with a usage value becomes a WarnRawData whose data
 * is that value parsed as a double. The result is stored with
 * WarnCheckTimeHelper.updateWarningStatus, and the list is returned only when an entry was added.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.OracleDataDTO;
import weaver.monitor.bean.OracleDataWaring;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.ui.services.OracleService;
import weaver.monitor.rule.common.warn.common.WarnCheckTimeHelper;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.PropUtil;

public class OracleTableSpaceUsedWarning implements WarnData {
    private final static Logger logger = Logger.getLogger(OracleTableSpaceUsedWarning.class);
    /**
     * Used both in the property key and as the WarnCheckTimeHelper identifier.
     */
    private static final String WARN_CLASS_NAME = "OracleTableSpaceUsedWarning";

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        String propLowLimitValue = PropUtil.getProperties(new File(RuntimeUtil.getMonitorAppConf(), "warnCheck.properties").getAbsolutePath(), "warn.check.time." + WARN_CLASS_NAME);
        if (StringUtils.isBlank(propLowLimitValue)) {
            propLowLimitValue = "06:05";
        }
        boolean shouldCheck = WarnCheckTimeHelper.shouldCheck(WARN_CLASS_NAME, propLowLimitValue);
        // Outside the check time nothing is queried, and null is returned.
        if (!shouldCheck) {
            return null;
        }
        List<OracleDataWaring> oracleDataWarings = OracleService.getOracleTableWarings();
        WarnRawDataList rs = WarnRawDataList.newWarnRawDataList();
        boolean hasWarning = false;
        for (OracleDataWaring oracleDataWaring : oracleDataWarings) {
            for (OracleDataDTO oracleDatum : oracleDataWaring.getOracleData()) {
                try {
                    // Every entry is logged before the usage check, so skipped entries also appear
                    // in the log.
                    logger.info("{}表空间查询结果:{}", oracleDataWaring.getOracleName() + oracleDatum.getEcology(), oracleDatum);
                    // Entries without a usage value are skipped and add nothing.
                    if (oracleDatum == null || oracleDatum.getUserpr() == null) {
                        continue;
                    }
                    hasWarning = true;
                    // The ip is the instance name with "-" replaced by ":", so a name a-b becomes
                    // a:b; the key joins the name and the tablespace name to tell tablespaces
                    // apart.
                    rs.addData(WarnRawData.builder()
                            .ip(oracleDataWaring.getOracleName().replace("-", ":"))
                            .key(oracleDataWaring.getOracleName() + oracleDatum.getEcology())
                            .detail("（表空间名:" + oracleDatum.getEcology() + "）")
                            .data(Double.parseDouble(oracleDatum.getUserpr()))
                            .build());
                } catch (Exception e) {
                    // A usage text that cannot be parsed, or any other failure, is logged with its
                    // stack trace, and the loop goes on to the next tablespace.
                    logger.error("检查oracle表空间异常" + oracleDataWaring, e);
                }
            }
        }
        // Written on every run that passes the time gate, so a run with no data clears the warning
        // status.
        if (hasWarning) {
            WarnCheckTimeHelper.updateWarningStatus(WARN_CLASS_NAME, true);
        } else {
            WarnCheckTimeHelper.updateWarningStatus(WARN_CLASS_NAME, false);
        }
        return hasWarning ? rs : null;
    }
}
