package weaver.monitor.rule.common.ui.manage;

import java.util.List;
import java.util.UUID;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.util.SpringContextUtil;

/**
 * The install tasks (table server_install_task: task_id, install_type "normal" or "add",
 * stand_alone, status) and their steps (table server_install_step). Status: 3 installing, 4
 * installed, 5 failed.
 */
public class ServerInstallTaskManager {

    public static final int STATUS_INSTALLING = 3;
    public static final int STATUS_SUCCESS = 4;
    public static final int STATUS_FAILED = 5;

    private static final ServerInstallTaskManager INSTANCE = new ServerInstallTaskManager();

    private ServerInstallTaskManager() {
    }

    public static ServerInstallTaskManager getInstance() {
        return INSTANCE;
    }

    private JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /**
     * A new task in status installing.
     *
     * @return its task id
     */
    public String createTask(String installType, boolean standAlone) {
        String taskId = UUID.randomUUID().toString();
        jdbcTemplate().update("insert into server_install_task (task_id, install_type, stand_alone, status, create_time, update_time)"
                + " values (?, ?, ?, ?, current_timestamp, current_timestamp)", taskId, installType, standAlone ? 1 : 0, STATUS_INSTALLING);
        return taskId;
    }

    /**
     * The task id of the last task that failed; null when none did.
     */
    public String getLastFailedTaskId() {
        List<String> ids = jdbcTemplate().queryForList(
                "select task_id from server_install_task where status=? order by create_time desc, id desc limit 1", String.class, STATUS_FAILED);
        return ids.isEmpty() ? null : ids.get(0);
    }

    public void updateTask(String taskId, int status) {
        jdbcTemplate().update("update server_install_task set status=?, update_time=current_timestamp where task_id=?", status, taskId);
    }

    /**
     * Records a step of the task: what it did and how that went.
     */
    public void addStep(String taskId, String message) {
        jdbcTemplate().update("insert into server_install_step (task_id, message, create_time) values (?, ?, current_timestamp)",
                taskId, message);
    }

    /**
     * The tasks in the given status, newest first.
     */
    public List<ServerInstallTask> queryByStatus(int status) {
        return jdbcTemplate().query("select * from server_install_task where status=? order by create_time desc, id desc",
                new BeanPropertyRowMapper<>(ServerInstallTask.class), status);
    }
}
