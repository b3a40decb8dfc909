/*
 * Lazily created singleton that builds one Druid connection pool for each monitor data source
 * record and wraps a pool in a JdbcTemplate on request. The first getInstance call initializes the
 * holder class. That builds the instance, which takes the mapper from the Spring context and
 * creates pools from the records it returns. Pools are keyed by record id, so a lookup succeeds
 * only for records that got a pool at that time.
 */
package weaver.monitor.rule.common.db;

import com.alibaba.druid.pool.DruidDataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.mapper.MonitorDataSourceMapper;
import weaver.monitor.util.SpringContextUtil;

public class ExternalDataSource {

    /**
     * A plain HashMap with no locking. It is filled only while the constructor runs.
     */
    private Map<String, DruidDataSource> dataSources = new HashMap<>();

    private MonitorDataSourceMapper monitorDataSourceMapper =
            SpringContextUtil.getBean(MonitorDataSourceMapper.class);

    /**
     * The JVM initializes this holder once, on the first getInstance call, so the instance is
     * built at most once.
     */
    private static final class ExternalDataSourceHolder {
        private final static ExternalDataSource EXTERNAL_DATA_SOURCE  = new ExternalDataSource();
    }

    public static ExternalDataSource getInstance() {
        return ExternalDataSourceHolder.EXTERNAL_DATA_SOURCE;
    }

    private ExternalDataSource() {
        init();
    }

    private void init() {
        // Closes any pools already in the map before new ones are built.
        for (DruidDataSource dataSource : dataSources.values()) {
            dataSource.close();
        }
        // 刷新数据库连接池
        List<MonitorDataSource> monitorDataSources = monitorDataSourceMapper.selectList(null);
        for (MonitorDataSource monitorDataSource : monitorDataSources) {
            try {
                // Records without a database name get no pool.
                if (monitorDataSource.getDatabaseName() == null) {
                    continue;
                }
                DruidDataSource druidDataSource = new DruidDataSource();
                // At most 5 active connections, starting with 1, with prepared statements cached
                // per connection.
                druidDataSource.setMaxActive(5);
                druidDataSource.setEnable(true);
                druidDataSource.setUrl(monitorDataSource.getUrl());
                druidDataSource.setUsername(monitorDataSource.getUsername());
                druidDataSource.setPassword(monitorDataSource.getPassword());
                // A driver class is set only for types containing "mysql". A null type throws here
                // and the record is skipped.
                if (monitorDataSource.getType().toLowerCase().contains("mysql")) {
                    druidDataSource.setDriverClassName("com.mysql.cj.jdbc.Driver");
                }
                druidDataSource.setInitialSize(1);
                druidDataSource.setPoolPreparedStatements(true);
                dataSources.put(monitorDataSource.getId(), druidDataSource);
            } catch (Exception e) {
                // A failing record is printed and skipped so the remaining records still get
                // pools.
                e.printStackTrace();
            }
        }
    }

    public JdbcTemplate getJdbcTemplate(MonitorDataSource monitorDataSource) {
        // An id with no pool passes null into the JdbcTemplate.
        return new JdbcTemplate(dataSources.get(monitorDataSource.getId()));
    }

}
