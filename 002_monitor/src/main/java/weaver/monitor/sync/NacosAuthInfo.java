/*
 * Holds one Nacos login record (username, password, namespace, host, port, source tag and
 * timestamp) and builds new records from a config-file record and a database record.
 * generateTestCombinations pairs the database host and port with each source's username and
 * password to make connection candidates. createForUpdate copies a chosen candidate into a fresh
 * record tagged for the store it will be written to. isValid decides which fields are required
 * from the source tag. Instances are mutable beans with no locking, and toString masks the
 * password.
 */
package weaver.monitor.sync;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NacosAuthInfo {
    //用户名
    private String username;
    //密码
    private String password;
    //命名空间
    private String namespace;
    //IP地址
    private String serverAddr;
    //端口
    private String port;
    //最后更新时间
    private Date lastModified;
    /**
     * A null tag marks a candidate built from both sources, and isValid then requires all four
     * connection fields.
     */
    private SourceType sourceType;

    //数据来源类型
    public enum SourceType {
        /**
         * The description is a display label; the sync service logs it for a used record that
         * carries a tag.
         */
        CONFIG_FILE("配置文件"),
        DATABASE("数据库");
        private final String description;

        SourceType(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Unlike the full constructor, this leaves lastModified null until a setter fills it.
     */
    public NacosAuthInfo() {
    }

    public NacosAuthInfo(String username, String password, String namespace,
                         String serverAddr, String port, SourceType sourceType) {
        this.username = username;
        this.password = password;
        this.namespace = namespace;
        this.serverAddr = serverAddr;
        this.port = port;
        this.sourceType = sourceType;
        // Stamped with the time of construction, not the time the data was read from its source.
        this.lastModified = new Date();
    }

    /**
     * Returns zero, one or two candidates, with config credentials first and database credentials
     * second; the sync service stops at the first one that connects, so this order decides which
     * credentials win. A value that is blank after trim counts as missing, but kept values are
     * copied untrimmed. Example: config a/x and database b/y at host h, port 8848 give
     * [a/x@h:8848, b/y@h:8848]; if config lacks a password, only [b/y@h:8848] is returned.
     */
    public static List<NacosAuthInfo> generateTestCombinations(NacosAuthInfo configAuthInfo, NacosAuthInfo databaseAuthInfo) {
        List<NacosAuthInfo> combinations = new ArrayList<>();

        // 数据库IP和端口必须存在才能进行测试
        if (databaseAuthInfo == null || databaseAuthInfo.getServerAddr() == null ||
                databaseAuthInfo.getServerAddr().trim().isEmpty() ||
                databaseAuthInfo.getPort() == null || databaseAuthInfo.getPort().trim().isEmpty()) {
            // Without a database host and port no candidate can be built, even when config
            // credentials are complete.
            return combinations; // 返回空列表
        }

        // 组合1: 配置文件用户名密码 + 数据库IP端口
        // 只有当配置文件中的用户名和密码都存在时才生成此组合
        if (configAuthInfo != null &&
                configAuthInfo.getUsername() != null && !configAuthInfo.getUsername().trim().isEmpty() &&
                configAuthInfo.getPassword() != null && !configAuthInfo.getPassword().trim().isEmpty()) {

            NacosAuthInfo combination1 = new NacosAuthInfo();
            combination1.setUsername(configAuthInfo.getUsername());
            combination1.setPassword(configAuthInfo.getPassword());
            combination1.setNamespace(configAuthInfo.getNamespace()); // 命名空间可以为null或空
            combination1.setServerAddr(databaseAuthInfo.getServerAddr());
            combination1.setPort(databaseAuthInfo.getPort());
            // Because the tag is null, isValid on this candidate uses the default branch rather
            // than the CONFIG_FILE rule.
            combination1.setSourceType(null); // 组合来源，不指定具体类型
            combination1.setLastModified(new Date());

            combinations.add(combination1);
        }

        // 组合2: 数据库用户名密码 + 数据库IP端口
        // 只有当数据库中的用户名和密码都存在时才生成此组合
        if (databaseAuthInfo.getUsername() != null && !databaseAuthInfo.getUsername().trim().isEmpty() &&
                databaseAuthInfo.getPassword() != null && !databaseAuthInfo.getPassword().trim().isEmpty()) {

            NacosAuthInfo combination2 = new NacosAuthInfo();
            combination2.setUsername(databaseAuthInfo.getUsername());
            combination2.setPassword(databaseAuthInfo.getPassword());
            combination2.setServerAddr(databaseAuthInfo.getServerAddr());
            combination2.setPort(databaseAuthInfo.getPort());
            combination2.setSourceType(null); // 组合来源，不指定具体类型
            combination2.setLastModified(new Date());

            // 如果配置文件中有namespace，也使用它
            if (configAuthInfo != null && configAuthInfo.getNamespace() != null) {
                combination2.setNamespace(configAuthInfo.getNamespace());
            }

            combinations.add(combination2);
        }

        return combinations;
    }

    /**
     * Copies the five connection fields, sets the given tag and a new timestamp, and returns null
     * for null input. Host and port come from the candidate, so they are the database's values
     * whichever store is targeted.
     */
    public static NacosAuthInfo createForUpdate(NacosAuthInfo validAuthInfo, SourceType targetType) {
        if (validAuthInfo == null) {
            return null;
        }

        NacosAuthInfo updateInfo = new NacosAuthInfo();
        updateInfo.setUsername(validAuthInfo.getUsername());
        updateInfo.setPassword(validAuthInfo.getPassword());
        updateInfo.setNamespace(validAuthInfo.getNamespace());
        updateInfo.setServerAddr(validAuthInfo.getServerAddr());
        updateInfo.setPort(validAuthInfo.getPort());
        updateInfo.setSourceType(targetType);
        updateInfo.setLastModified(new Date());

        return updateInfo;
    }

    /**
     * 检查认证信息是否有效（按来源类型检查必填字段）
     */
    public boolean isValid() {
        // 配置文件类型：只需要用户名和密码
        if (this.sourceType == SourceType.CONFIG_FILE) {
            // A config-file record passes without host or port, since candidates take those from
            // the database.
            return username != null && !username.trim().isEmpty() &&
                    password != null && !password.trim().isEmpty();
        }

        // 数据库类型：需要用户名、密码、IP和端口
        else if (this.sourceType == SourceType.DATABASE) {
            return username != null && !username.trim().isEmpty() &&
                    password != null && !password.trim().isEmpty() &&
                    serverAddr != null && !serverAddr.trim().isEmpty() &&
                    port != null && !port.trim().isEmpty();
        }

        // 默认情况（通用类型）：需要用户名、密码、IP和端口
        return username != null && !username.trim().isEmpty() &&
                password != null && !password.trim().isEmpty() &&
                serverAddr != null && !serverAddr.trim().isEmpty() &&
                port != null && !port.trim().isEmpty();
    }

    /**
     * 获取完整的服务器地址
     */
    public String getFullServerAddr() {
        // Only null is rejected, so blank parts still join: host "h" with port "" gives "h:".
        if (serverAddr != null && port != null) {
            return serverAddr + ":" + port;
        }
        return null;
    }

    // Getter and Setter methods
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getServerAddr() {
        return serverAddr;
    }

    public void setServerAddr(String serverAddr) {
        this.serverAddr = serverAddr;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(SourceType sourceType) {
        this.sourceType = sourceType;
    }

    @Override
    public String toString() {
        // The password is replaced by a fixed marker so that logging a record never prints it.
        return "NacosAuthInfo{" +
                "username='" + username + '\'' +
                ", password='[HIDDEN]'" +
                ", namespace='" + namespace + '\'' +
                ", serverAddr='" + serverAddr + '\'' +
                ", port='" + port + '\'' +
                ", lastModified=" + lastModified +
                ", sourceType=" + sourceType +
                '}';
    }
}
