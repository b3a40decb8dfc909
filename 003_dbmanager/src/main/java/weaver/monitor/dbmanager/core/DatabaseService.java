/*
 * Operations the menu commands run against the platform database, implemented once per database
 * type.
 */
package weaver.monitor.dbmanager.core;

/**
 * <pre>
 * 数据库服务：导出、导入、恢复、连接测试与控制台。
 *
 * </pre>
 *
 */
public interface DatabaseService {
    /** 把配置中的每张表导出为CSV文件到该目录。 */
    boolean exportData(String filePath) throws Exception;

    /** 从目录中的全部CSV文件恢复各表。 */
    boolean importDataByDir(String filePath) throws Exception;

    /** 导入单个CSV文件，isTruncate为true时先清空该表。 */
    boolean importDataByFile(String filePath, boolean isTruncate) throws Exception;

    /**
     * Returns true on success; the shown implementation signals failure only by throwing.
     */
    boolean testConnection() throws Exception;

    boolean openDBConsole() throws Exception;

    String getServiceName();

    /**
     * True when some table of the schema script is not yet present.
     */
    boolean isNeedInitDatabase();

    /** 建立运维平台的表（已存在的表保持不变）。 */
    boolean initDatabase() throws Exception;
}
