package weaver.monitor.rule.common.ui.services;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * The services of the monitored machines as the resource center lists them.
 */
public class MonitorIp {

    /**
     * Orders services by their sort order (numeric, missing last), then by name.
     */
    public static void serverInfoSort(List<ServerInfo> serverInfos) {
        serverInfos.sort(Comparator.comparingInt((ServerInfo s) -> NumberUtils.toInt(s.getSortOrder(), Integer.MAX_VALUE))
                .thenComparing(s -> StringUtils.defaultString(s.getServerName())));
    }

    /**
     * The services matching the request's "input": the words (split on blanks) must each occur in
     * the service's machine ip, name or shown name. Answers {"serverinfos": [...]}.
     */
    public Map<String, Object> searchServerNoPage(Map<String, Object> requestBody) {
        String input = StringUtils.trimToEmpty((String) requestBody.get("input"));
        String[] words = input.isEmpty() ? new String[0] : input.split("\\s+");
        List<ServerInfo> found = new ArrayList<>();
        for (List<ServerInfo> serverInfos : ServerInfoManager.getInstance(ActionType.OTHER).getIpKeyMap().values()) {
            for (ServerInfo serverInfo : serverInfos) {
                boolean all = true;
                for (String word : words) {
                    String ip = serverInfo.getMachineInfo() == null ? "" : serverInfo.getMachineInfo().getIp();
                    if (!StringUtils.contains(ip, word) && !StringUtils.contains(serverInfo.getServerName(), word)
                            && !StringUtils.contains(serverInfo.getShowName(), word)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    found.add(serverInfo);
                }
            }
        }
        serverInfoSort(found);
        Map<String, Object> rs = new HashMap<>();
        rs.put("serverinfos", found);
        return rs;
    }
}
