/*
 * Flags, at one configured minute of the day, whether any MySQL instance reported by Monitoe_Mysql
 * has its log bin value set to off. The time is read from warnCheck.properties under
 * warn.check.time.MysqlBinLogWarning, defaults to 06:05, and is compared as text with the current
 * HH:mm. A list built with true is returned at the first instance whose value equals off, ignoring
 * case. Otherwise the list is built with false.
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

public class MysqlBinLogWarning implements WarnData {
    private static final Logger logger = Logger.getLogger(MysqlBinLogWarning.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        String propTime = PropUtil.getProperties(new File(RuntimeUtil.getMonitorAppConf(), "warnCheck.properties").getAbsolutePath(), "warn.check.time." + "MysqlBinLogWarning");
        if (StringUtils.isBlank(propTime)) {
            propTime = "06:05";
        }
        // Any other minute returns false without querying MySQL.
        String nowTime = DateUtil.format(new Date(), "HH:mm");
        if (!StringUtils.equalsIgnoreCase(propTime, nowTime.trim())) {
            return WarnRawDataList.newWarnRawDataList(false);
        }
        List<MysqlDataWaring> mysqlDataWarings = Monitoe_Mysql.getMysqlBinLogWaring();
        for (MysqlDataWaring mysqlDataWaring : mysqlDataWarings) {
            for (MysqlDataDTO mysqlDatum : mysqlDataWaring.getMysqlData()) {
                // StringUtils.equalsIgnoreCase treats a null value as different from off, so
                // instances without a reported value never warn.
                if (StringUtils.equalsIgnoreCase(mysqlDatum.getLogBin(), "off")) {
                    return WarnRawDataList.newWarnRawDataList(true);
                }
            }
        }
        return WarnRawDataList.newWarnRawDataList(false);
    }
}
