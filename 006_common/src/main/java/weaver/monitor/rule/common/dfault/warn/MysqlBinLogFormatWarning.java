/*
 * Flags any MySQL instance whose binlog format is set to something other than mixed or row,
 * checking at one minute of the day. The time comes from warnCheck.properties under
 * warn.check.time.MysqlBinLogFormatWarning and defaults to 06:10. It must equal the current HH:mm
 * exactly. The first offending entry from Monitoe_Mysql returns a list built with true. A time
 * mismatch, or no offending entry, returns one built with false.
 */
package weaver.monitor.rule.common.dfault.warn;

import cn.hutool.core.date.DateUtil;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MysqlDataDTO;
import weaver.monitor.bean.MysqlDataWaring;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.mysql.Monitoe_Mysql;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.PropUtil;

public class MysqlBinLogFormatWarning implements WarnData {
    private static final Logger logger = Logger.getLogger(MysqlBinLogFormatWarning.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        String propTime = PropUtil.getProperties(new File(RuntimeUtil.getMonitorAppConf(), "warnCheck.properties").getAbsolutePath(), "warn.check.time." + "MysqlBinLogFormatWarning");
        if (StringUtils.isBlank(propTime)) {
            propTime = "06:10";
        }
        // Matching is by exact minute text: 06:10 runs only while the clock reads 06:10, so a call
        // that misses that minute skips the day's check. A value like 6:10 never matches the
        // zero-padded format.
        String nowTime = DateUtil.format(new Date(), "HH:mm");
        if (!StringUtils.equalsIgnoreCase(propTime, nowTime.trim())) {
            return WarnRawDataList.newWarnRawDataList(false);
        }
        List<MysqlDataWaring> mysqlDataWarings = Monitoe_Mysql.getMysqlBinLogformatWaring();
        for (MysqlDataWaring mysqlDataWaring : mysqlDataWarings) {
            // Blank formats are skipped. Because the comparison ignores case, ROW or Mixed pass
            // while a value such as STATEMENT triggers the warning.
            for (MysqlDataDTO mysqlDatum : mysqlDataWaring.getMysqlData()) {
                //不为空
                if (StringUtils.isNotBlank(mysqlDatum.getBinLggFormat())) {
                    //不为mixed 或者 row
                    if (!StringUtils.equalsIgnoreCase(mysqlDatum.getBinLggFormat(), "mixed") &&
                            !StringUtils.equalsIgnoreCase(mysqlDatum.getBinLggFormat(), "row")) {
                        return WarnRawDataList.newWarnRawDataList(true);
                    }
                }
            }
        }
        return WarnRawDataList.newWarnRawDataList(false);
    }
}
