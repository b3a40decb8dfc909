/*
 * Keeps one Druid connection pool per driver, URL, user and password in a process-wide map. The
 * pool is created on the first request for that combination and returned again on later calls.
 */
package weaver.monitor.rule.common.syncData.utils;

import com.alibaba.druid.pool.DruidDataSource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/**
 * Data sources of the databases a sync reads: one Druid pool per driver, URL and account, made on
 * first use and kept.
 */
public class DBUtil {

    /**
     * Shared by all callers for the life of the process. Nothing here removes or closes a pool.
     */
    private static final Map<String, DruidDataSource> dataSources = new ConcurrentHashMap<>();

    public static DataSource createdDataSource(String driver, String url, String username, String password, String datasourceName) {
        // datasourceName is not part of the key. A later call with the same connection details but
        // another name gets the first pool, which keeps the first name.
        String key = driver + "|" + url + "|" + username + "|" + password;
        // computeIfAbsent on a ConcurrentHashMap builds at most one pool per key even when calls
        // race.
        return dataSources.computeIfAbsent(key, k -> {
            DruidDataSource dataSource = new DruidDataSource();
            dataSource.setName(datasourceName);
            dataSource.setDriverClassName(driver);
            dataSource.setUrl(url);
            dataSource.setUsername(username);
            dataSource.setPassword(password);
            // No connections are opened when the pool is built. At most 5 are in use at once, and
            // a borrower waits up to 10000 ms.
            dataSource.setInitialSize(0);
            dataSource.setMaxActive(5);
            dataSource.setMaxWait(10000);
            dataSource.setBreakAfterAcquireFailure(false);
            dataSource.setConnectionErrorRetryAttempts(0);
            return dataSource;
        });
    }
}
