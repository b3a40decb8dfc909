package weaver.monitor.rule.common.ui.manage;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * The install settings of the managed application (table server_install_config: config_key,
 * config_value).
 */
public class ServerInstallConfigManager {

    private static final ServerInstallConfigManager INSTANCE = new ServerInstallConfigManager();

    private ServerInstallConfigManager() {
    }

    public static ServerInstallConfigManager getInstance() {
        return INSTANCE;
    }

    /**
     * The value of the setting key; null when it is not set.
     */
    public String getConfig(String key) {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        List<String> values = jdbcTemplate.queryForList(
                "select config_value from server_install_config where config_key=? and deleted=0 order by id desc", String.class, key);
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * The key that encrypts the configurations the install writes (configSecretkey).
     */
    public String getConfigSecretkey() {
        return getConfig("configSecretkey");
    }
}
