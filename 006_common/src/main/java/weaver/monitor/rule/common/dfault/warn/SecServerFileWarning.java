/*
 * Raises a high-level warning for a secondary-development service host that is flagged in the
 * secondev_config table. getData skips container deployments and looks up server entries by
 * service name. For each entry with that exact name whose display name has no 【 bracket, it reads
 * the flag keyed by "sec_" plus the host IP through getValueByKey. The first host whose flag is
 * "y" yields a one-entry list; otherwise the result is null.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.ServerShowNameManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.warn.WarnLevel;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

public class SecServerFileWarning implements WarnData  {

    /**
     * Taken from the Spring context when the object is built, so the context must be ready before
     * this class is instantiated.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private Logger logger = Logger.getLogger(SecServerFileWarning.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        boolean containerDeploy = ContainerUtil.isContainerDeploy();
        // A null result means no warning, so container deployments are never checked.
        if (containerDeploy) return null;
        logger.info(">>>>>SecServerFileWarning start");
        // The lookup may also return servers that only include this name, which is why the loop
        // checks the name exactly.
        List<ServerInfo> restartServer = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-secondev-service");
        for(ServerInfo serverInfo : restartServer){
            if("weaver-secondev-service".equals(serverInfo.getServerName())){
                String serverShowName = ServerShowNameManager.getServerShowName(serverInfo.getId(), serverInfo.getServerName());
                // Entries whose display name contains the full-width bracket 【 are skipped without
                // reading their flag.
                if (serverShowName.contains("【")) {
                    continue;
                }
                String ip = serverInfo.getMachineInfo().getIp();
                String valueByKey = getValueByKey("sec_" + ip);
                logger.info(">>>>>SecServerFileWarning " + valueByKey);
                // The match is exact and case-sensitive, so "Y", "n" or the empty string from a
                // missing row give no warning.
                if("y".equals(valueByKey)){
                    WarnRawDataList rs= WarnRawDataList.newWarnRawDataList();
                    WarnRawData build = WarnRawData.builder()
                            .ip(ip)
                            .warnLevel(WarnLevel.HIGH)
                            .data(serverInfo.getServerName() + "在" + ip +" 服务器上存在非法文件，请到【日常维护】>【系统&配置】>【业务服务非标准文件检测】查看详情，对非法文件进行处理")
                            .build();
                    rs.addData(build);
                    // Returning here ends the scan, so one call reports at most one host even if
                    // several are flagged.
                    return rs;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first datavalue row as a string, or the empty string when no row matches.
     */
    public String getValueByKey(String key) {
        String sql = "select datavalue from secondev_config where datakey =  ? ";
        List<String> list = jdbcTemplate.queryForList(sql, String.class, new Object[]{key});
        if (list != null && list.size() > 0) {
            return String.valueOf(list.get(0));
        }
        return "";
    }
}
