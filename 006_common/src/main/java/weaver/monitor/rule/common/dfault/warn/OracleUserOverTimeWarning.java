/*
 * Warns about Oracle users based on a day count found in each user message, at most once per check
 * time (default 06:00 from warnCheck.properties, gated by WarnCheckTimeHelper). The three
 * thresholds come from conditions. The low one selects the messages from OracleService, and the
 * high and middle ones grade each message. Every non-blank message becomes one WarnRawData with a
 * level, the status is stored with updateWarningStatus, and the list is returned only when it is
 * non-empty.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.OracleDataWaring;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.ui.services.OracleService;
import weaver.monitor.rule.common.warn.WarnLevel;
import weaver.monitor.rule.common.warn.common.WarnCheckTimeHelper;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.PropUtil;

public class OracleUserOverTimeWarning implements WarnData {
    private final static Logger logger = Logger.getLogger(OracleUserOverTimeWarning.class);
    private static final String WARN_CLASS_NAME = "OracleUserOverTimeWarning";

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        // All three thresholds are read as BigDecimal and later cut to int, so 7.9 becomes 7.
        BigDecimal highLimitValue = (BigDecimal) conditions.get("highLimitValue");
        BigDecimal middleLimitValue = (BigDecimal) conditions.get("middleLimitValue");
        BigDecimal lowLimitValue = (BigDecimal) conditions.get("lowLimitValue");

        // The default here is 06:00, unlike the 06:05 used by the other time-gated checks.
        String propLowLimitValue = PropUtil.getProperties(new File(RuntimeUtil.getMonitorAppConf(), "warnCheck.properties").getAbsolutePath(), "warn.check.time." + WARN_CLASS_NAME);
        if (StringUtils.isBlank(propLowLimitValue)) {
            propLowLimitValue = "06:00";
        }
        boolean shouldCheck = WarnCheckTimeHelper.shouldCheck(WARN_CLASS_NAME, propLowLimitValue);
        if (!shouldCheck) {
            return null;
        }
        // The low threshold only limits what OracleService returns; it plays no part in the
        // grading below.
        List<OracleDataWaring> oracleDataWarings = OracleService.getOracleUserMessageWarings(lowLimitValue.intValue());
        WarnRawDataList rs = WarnRawDataList.newWarnRawDataList();
        boolean hasWarning = false;
        for (OracleDataWaring oracleDataWaring : oracleDataWarings) {
            for (String userMessage : oracleDataWaring.getUserMessages()) {
                // Blank messages are skipped and never set the warning flag.
                if (StringUtils.isNotBlank(userMessage)) {
                    // The day count comes from OracleService.extractDays and is compared against
                    // the int thresholds.
                    Integer overDay = OracleService.extractDays(userMessage);
                    String msg;
                    WarnLevel warnLevel;
                    // Smaller day counts give higher levels. With high 7 and middle 15, 3 days is
                    // HIGH, 10 is MID, and 20 is LOW.
                    if (overDay.compareTo(highLimitValue.intValue()) < 0) {
                        msg = "高危告警";
                        warnLevel = WarnLevel.HIGH;
                    } else if (overDay.compareTo(middleLimitValue.intValue()) < 0) {
                        msg = "中危告警";
                        warnLevel = WarnLevel.MID;
                    } else {
                        msg = "低危告警";
                        warnLevel = WarnLevel.LOW;
                    }
                    // Set for any non-blank message, since every graded message becomes an entry.
                    hasWarning = true;
                    // The key strips the day count from the message, so the same user keeps one
                    // key as days grow. Only occurrences of those digits that are not part of a
                    // name are removed, e.g. with 12 days "u12 12" becomes "u12 ".
                    rs.addData(WarnRawData.builder().ip(oracleDataWaring.getOracleName())
                            .key(oracleDataWaring.getOracleName() + userMessage.replaceAll("(?<![\\w$#])" + overDay + "(?!\\d)", ""))
                            .data(userMessage + "," + msg)
                            .warnLevel(warnLevel)
                            .build());

                }
            }
        }
        // Written on every run that passes the time gate, so a run without messages clears the
        // status.
        if (hasWarning) {
            WarnCheckTimeHelper.updateWarningStatus(WARN_CLASS_NAME, true);
        } else {
            WarnCheckTimeHelper.updateWarningStatus(WARN_CLASS_NAME, false);
        }
        // Null signals that no user message was found.
        return hasWarning ? rs : null;
    }
}
