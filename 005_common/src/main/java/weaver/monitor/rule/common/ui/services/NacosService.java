package weaver.monitor.rule.common.ui.services;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * The managed application's configuration center (Nacos, the around_server row of type "nacos").
 */
public class NacosService {

    /**
     * True when the application runs stand-alone, without a Nacos server: its settings then live in
     * its own properties files.
     */
    public static boolean isStandAlone() {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        return jdbcTemplate.queryForObject("select count(*) from around_server where type='nacos' and deleted=0", Integer.class) == 0;
    }

    /**
     * Whether every service the task installs is a second-development service.
     */
    public static boolean onlySecondev(String taskId) throws InterruptedException {
        List<String> names = SpringContextUtil.getBean(JdbcTemplate.class).queryForList(
                "select server_name from server_machine where task_id=? and deleted=0", String.class, taskId);
        return !names.isEmpty() && names.stream().allMatch(n -> n.contains("secondev"));
    }
}
