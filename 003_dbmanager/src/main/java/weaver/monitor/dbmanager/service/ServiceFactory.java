package weaver.monitor.dbmanager.service;

import javax.sql.DataSource;

import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.dbmanager.core.DatabaseService;

/**
 * <pre>
 * 数据库服务工厂。
 *
 * 基于特定配置创建并返回适当的数据库服务实现。
 *
 * </pre>
 *
 */
public class ServiceFactory {
    /**
     * 按配置创建服务（内部独立模式，沿用内置静态连接）。
     */
    public static DatabaseService createService(Config config) {
        // Any non-H2 configuration yields MySQLService.
        return config.isUseH2() ? new H2Service() : new MySQLService();
    }

    /**
     * 按配置创建服务（嵌入模式，使用外部传入的数据源）。
     */
    public static DatabaseService createService(Config config, DataSource externalDataSource) {
        // Same choice as above, passing the given data source through; for H2, null falls back to
        // the static connection.
        return config.isUseH2()
                ? new H2Service(externalDataSource)
                : new MySQLService(externalDataSource);
    }
}
