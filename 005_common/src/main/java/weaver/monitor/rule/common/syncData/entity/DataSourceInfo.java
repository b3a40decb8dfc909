package weaver.monitor.rule.common.syncData.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A database to connect to: the JDBC driver, URL and account, and the database (schema / owner)
 * name the structure queries look in.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DataSourceInfo {
    private String driver;
    private String url;
    private String username;
    private String password;
    private String datasourceName;
}
