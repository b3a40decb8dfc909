/*
 * Reports per-IP result strings from DMService.checkDMAnalyzed, at most when WarnCheckTimeHelper
 * says the configured time has come. The check time is read from warnCheck.properties and defaults
 * to 06:05. The day threshold comes from SystemSetting and defaults to 15. Strings that mention 统计
 * and are not ok become warnings tagged with their IP. The helper is then told whether anything
 * was found. Null is returned whenever there is nothing to report.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.ui.services.DMService;
import weaver.monitor.rule.common.warn.common.WarnCheckTimeHelper;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.PropUtil;

public class DMLastAnalyzedWarning implements WarnData {

    private static final Logger logger = Logger.getLogger(DMLastAnalyzedWarning.class);
    /**
     * Forms the suffix of the property key and is also the name under which WarnCheckTimeHelper
     * tracks check and warning state, so both uses must stay the same.
     */
    private static final String WARN_CLASS_NAME = "DMLastAnalyzedWarning";

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        String propTime = PropUtil.getProperties(
                new File(RuntimeUtil.getMonitorAppConf(), "warnCheck.properties").getAbsolutePath(),
                "warn.check.time." + WARN_CLASS_NAME);

        if (StringUtils.isBlank(propTime)) {
            propTime = "06:05";
        }

        // When it is not time to check, null is returned rather than an empty list, so callers
        // must accept null.
        if (!WarnCheckTimeHelper.shouldCheck(WARN_CLASS_NAME, propTime)) {
            return null;
        }

        // A non-numeric setting makes Integer.parseInt throw NumberFormatException before
        // DMService is called.
        String day = SystemSetting.getProperty("warn.DMLastAnalyzedWarning.params.day", "15");

        Map<String, Set<String>> checkResult = DMService.checkDMAnalyzed(Integer.parseInt(day));

        if (checkResult.isEmpty()) {
            WarnCheckTimeHelper.updateWarningStatus(WARN_CLASS_NAME, false);
            return null;
        }

        boolean hasWarning = false;
        WarnRawDataList warnRawDataList = WarnRawDataList.newWarnRawDataList();

        // An entry counts only if it is non-null, differs from ok after trimming, and contains 统计.
        // For example, an IP with {ok, 统计 ...} contributes one entry tagged with that IP.
        for (String ip : checkResult.keySet()) {
            List<String> warningItems = checkResult.get(ip).stream()
                    .filter(s -> s != null && !s.trim().equals("ok") && s.contains("统计"))
                    .collect(Collectors.toList());

            if (!warningItems.isEmpty()) {
                hasWarning = true;
                warningItems.forEach(s -> 
                    warnRawDataList.addData(WarnRawData.builder().data(s).ip(ip).build())
                );
            }
        }

        // The helper is updated after every completed check, including when no IP matched, so an
        // earlier warning state is cleared.
        if (hasWarning) {
            WarnCheckTimeHelper.updateWarningStatus(WARN_CLASS_NAME, true);
        } else {
            WarnCheckTimeHelper.updateWarningStatus(WARN_CLASS_NAME, false);
        }

        return hasWarning ? warnRawDataList : null;
    }
}
