/*
 * Singleton that reads every row of connection_db, ordered by ip and then by port, into
 * ConnectionDb beans.
 */
package weaver.monitor.rule.common.base.scan.manager;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.util.SpringContextUtil;

/**
 * The databases the services connect to (table connection_db).
 */
public class ConnectionDbManager {

    private static final ConnectionDbManager instance = new ConnectionDbManager();

    private ConnectionDbManager() {
    }

    public static ConnectionDbManager getInstance() {
        return instance;
    }

    public List<ConnectionDb> getAllConnectionInfo() {
        // The bean is looked up on each call, so creating the singleton doesn't need the Spring
        // context.
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        // BeanPropertyRowMapper fills properties by column name, for example db_type into dbType.
        // An empty table gives an empty list.
        return jdbcTemplate.query("select id, db_type, db_name, ip, port from connection_db order by ip, port",
                new BeanPropertyRowMapper<>(ConnectionDb.class));
    }
}
