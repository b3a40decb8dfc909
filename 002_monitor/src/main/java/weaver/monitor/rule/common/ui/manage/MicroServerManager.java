package weaver.monitor.rule.common.ui.manage;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * The micro services of the managed application's installs (table micro_server: server_name,
 * include_service, task_id) and the machines they were installed on (table server_machine). A
 * service merged into another one is installed under the name of the service that includes it.
 */
public class MicroServerManager {

    private static final MicroServerManager INSTANCE = new MicroServerManager();

    private MicroServerManager() {
    }

    public static MicroServerManager getInstance() {
        return INSTANCE;
    }

    private JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /**
     * The name serverName is installed under in the last install task: its own, or that of the
     * service whose include_service lists it.
     */
    public String getFinalServiceName(String serverName) {
        List<String> tasks = jdbcTemplate().queryForList(
                "select task_id from micro_server where deleted=0 order by id desc limit 1", String.class);
        return finalName(serverName, tasks.isEmpty() ? null : tasks.get(0));
    }

    /**
     * The name serverName is installed under, in any install task.
     */
    public String getFinalServiceNameWithOutTid(String serverName) {
        return finalName(serverName, null);
    }

    /**
     * The machines (machineId, serverName, serverType, status, installPath, taskId) the service
     * serverName was installed on, in any install task.
     */
    public List<Map<String, Object>> queryByServerNameWithOutTid(String serverName) {
        return jdbcTemplate().queryForList("select id as \"id\", machine_id as \"machineId\", server_name as \"serverName\","
                + " server_type as \"serverType\", status as \"status\", install_path as \"installPath\", task_id as \"taskId\""
                + " from server_machine where server_name=? and deleted=0 and enable=1", serverName);
    }

    private String finalName(String serverName, String taskId) {
        String where = taskId == null ? "" : " and task_id=?";
        Object[] own = taskId == null ? new Object[]{serverName} : new Object[]{serverName, taskId};
        if (jdbcTemplate().queryForObject("select count(*) from micro_server where deleted=0 and server_name=?" + where,
                Integer.class, own) > 0) {
            return serverName;
        }
        for (Map<String, Object> row : jdbcTemplate().queryForList("select server_name, include_service from micro_server where deleted=0"
                + " and include_service is not null" + where + " order by id", taskId == null ? new Object[0] : new Object[]{taskId})) {
            for (String included : String.valueOf(row.get("include_service")).split(",")) {
                if (serverName.equals(included.trim())) {
                    return (String) row.get("server_name");
                }
            }
        }
        return serverName;
    }
}
