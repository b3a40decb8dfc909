package weaver.monitor.rule.common.ui.services;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

public class NacosService {

    /**
     * Whether every service the task installs is a second-development service.
     */
    public static boolean onlySecondev(String taskId) throws InterruptedException {
        List<String> names = SpringContextUtil.getBean(JdbcTemplate.class).queryForList(
                "select server_name from server_machine where task_id=? and deleted=0", String.class, taskId);
        return !names.isEmpty() && names.stream().allMatch(n -> n.contains("secondev"));
    }
}
