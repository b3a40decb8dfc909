/*
 * Reads and updates the Nacos connection record in the around_server table, using only rows whose
 * type is nacos and whose deleted flag is 0. Each public method fetches the JdbcTemplate from the
 * Spring context on every call, and each returns null or false instead of throwing when that
 * lookup or the SQL fails. loadFromDatabase maps the first matching row into a NacosAuthInfo
 * marked with the database source type. saveToDatabase first confirms through hasNacosRecord that
 * such a row exists, then writes each non-empty field with its own UPDATE.
 */
package weaver.monitor.sync;

import cn.hutool.core.util.StrUtil;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.LoggerUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 负责从数据库 `around_server` 表读取 Nacos 认证信息。
 *
 * <p>该服务仅处理 `type = 'nacos'` 且 `deleted = '0'` 的记录。</p>
 */
public class AroundServerService {

    /**
     * 数据库中的服务器类型：Nacos
     */
    private static final String NACOS_TYPE = "nacos";

    /**
     * 数据库中未删除的标记：0
     */
    private static final String DELETED_FALSE = "0";

    /**
     * SQL 查询：从around_server表中查询Nacos类型且未删除的记录
     */
    private static final String SELECT_NACOS_SQL =
        "SELECT ip, port, username, password " +
        "FROM around_server " +
        "WHERE deleted = ? AND type = ?";

    /**
     * SQL 更新：更新Nacos类型记录的用户名
     */
    private static final String UPDATE_USERNAME_SQL =
        "UPDATE around_server SET username = ?, update_time = CURRENT_TIMESTAMP " +
        "WHERE type = ? AND deleted = ?";

    /**
     * SQL 更新：更新Nacos类型记录的密码
     */
    private static final String UPDATE_PASSWORD_SQL =
        "UPDATE around_server SET password = ?, update_time = CURRENT_TIMESTAMP " +
        "WHERE type = ? AND deleted = ?";

    /**
     * SQL 更新：更新Nacos类型记录的 IP
     */
    private static final String UPDATE_IP_SQL =
        "UPDATE around_server SET ip = ?, update_time = CURRENT_TIMESTAMP " +
        "WHERE type = ? AND deleted = ?";

    /**
     * SQL 更新：更新Nacos类型记录的 port
     */
    private static final String UPDATE_PORT_SQL =
        "UPDATE around_server SET port = ?, update_time = CURRENT_TIMESTAMP " +
        "WHERE type = ? AND deleted = ?";

    /**
     * SQL 查询：检查Nacos记录是否存在
     */
    private static final String COUNT_NACOS_SQL =
        "SELECT COUNT(*) FROM around_server WHERE deleted = ? AND type = ?";

    /**
     * Private constructor, so callers use the class only through its static methods.
     */
    private AroundServerService() {
        // 工具类，防止实例化
    }

    /**
     * 从数据库表读取 Nacos 认证信息
     *
     * @return 包含数据库认证信息的对象，如果表中无记录则返回 null
     */
    public static NacosAuthInfo loadFromDatabase() {
        try {
            LoggerUtil.writeInfoLog("开始从数据库 around_server 表读取 Nacos 认证信息");

            JdbcTemplate jdbcTemplate = getJdbcTemplate();
            // A null template means the Spring lookup already failed and was logged in
            // getJdbcTemplate, and callers get the same null they would get for an empty table.
            if (jdbcTemplate == null) {
                LoggerUtil.writeInfoLog("无法获取 JdbcTemplate，数据库连接可能未初始化");
                return null;
            }

            // 查询Nacos类型的记录
            List<Map<String, Object>> resultList = jdbcTemplate.queryForList(
                SELECT_NACOS_SQL,
                new Object[]{DELETED_FALSE, NACOS_TYPE}
            );

            // queryForList binds DELETED_FALSE to the first placeholder and NACOS_TYPE to the
            // second, matching the WHERE order in SELECT_NACOS_SQL. No matching row yields null,
            // the same result as a failed lookup.
            if (resultList == null || resultList.isEmpty()) {
                LoggerUtil.writeInfoLog("数据库中未找到 Nacos 认证信息记录");
                return null;
            }

            // 如果有多条记录，取第一条
            if (resultList.size() > 1) {
                // SELECT_NACOS_SQL has no ORDER BY, so which row comes first is left to the
                // database; the UPDATEs in saveToDatabase still change every matching row, not
                // only this one.
                LoggerUtil.writeInfoLog("数据库中发现多条 Nacos 记录，使用第一条记录: {} 条", resultList.size());
            }

            Map<String, Object> record = resultList.get(0);

            // 从记录中提取字段值
            NacosAuthInfo authInfo = new NacosAuthInfo();
            // getStringValue turns missing or null columns into empty strings, so the returned
            // object is non-null even when columns are blank, and hasNacosAuthInfo leaves
            // completeness to isValid.
            authInfo.setServerAddr(getStringValue(record, "ip"));
            authInfo.setPort(getStringValue(record, "port"));
            authInfo.setUsername(getStringValue(record, "username"));
            authInfo.setPassword(getStringValue(record, "password"));
            authInfo.setSourceType(NacosAuthInfo.SourceType.DATABASE);

            LoggerUtil.writeInfoLog("从数据库成功读取 Nacos 认证信息: ip={}, port={}, username={}",
                authInfo.getServerAddr(), authInfo.getPort(), authInfo.getUsername());

            return authInfo;

        } catch (Exception e) {
            // Any exception, including SQL errors, is logged and turned into null.
            LoggerUtil.writeErrorLog(e, "从数据库读取 Nacos 认证信息失败");
            return null;
        }
    }

    /**
     * 保存 Nacos 认证信息到数据库表
     *
     * <p>如果 deleted 为 '0' 和 type 为 'nacos' 的记录存在则更新，不存在则不操作。</p>
     *
     * @param authInfo 认证信息对象
     * @return 执行是否成功
     */
    public static boolean saveToDatabase(NacosAuthInfo authInfo) {
        if (authInfo == null) {
            LoggerUtil.writeInfoLog("认证信息为空，无法保存到数据库");
            return false;
        }

        try {
            LoggerUtil.writeInfoLog("开始将 Nacos 认证信息保存到数据库 around_server 表");

            JdbcTemplate jdbcTemplate = getJdbcTemplate();
            if (jdbcTemplate == null) {
                LoggerUtil.writeInfoLog("无法获取 JdbcTemplate，数据库连接可能未初始化");
                return false;
            }

            // 检查Nacos记录是否存在
            boolean hasRecord = hasNacosRecord();
            // Without a matching row every UPDATE would affect zero rows, so this check returns
            // false before any write and logs the missing record as the cause. hasNacosRecord also
            // returns false when its own query fails, which ends in this same branch.
            if (!hasRecord) {
                LoggerUtil.writeInfoLog("数据库中不存在 Nacos 记录，无法更新认证信息");
                return false;
            }

            // success starts true, and each UPDATE that runs ANDs in whether it touched at least
            // one row. Empty fields are skipped and leave success unchanged, so an object with all
            // four fields empty returns true without writing anything. Example: with username and
            // password set and ip and port empty, two updates run, and the method returns true
            // only if both report a row.
            boolean success = true;

            // 更新用户名
            if (StrUtil.isNotEmpty(authInfo.getUsername())) {
                // Arguments follow the UPDATE placeholder order: new value, then type, then
                // deleted flag. This is the reverse of the flag order used by the SELECT and COUNT
                // queries.
                int updatedRows = jdbcTemplate.update(UPDATE_USERNAME_SQL,
                    authInfo.getUsername(), NACOS_TYPE, DELETED_FALSE);
                success = success && updatedRows > 0;
            }

            // 更新密码
            if (StrUtil.isNotEmpty(authInfo.getPassword())) {
                int updatedRows = jdbcTemplate.update(UPDATE_PASSWORD_SQL,
                    authInfo.getPassword(), NACOS_TYPE, DELETED_FALSE);
                success = success && updatedRows > 0;
            }

            // 更新IP
            if (StrUtil.isNotEmpty(authInfo.getServerAddr())) {
                int updatedRows = jdbcTemplate.update(UPDATE_IP_SQL,
                    authInfo.getServerAddr(), NACOS_TYPE, DELETED_FALSE);
                success = success && updatedRows > 0;
            }

            // 更新端口
            if (StrUtil.isNotEmpty(authInfo.getPort())) {
                int updatedRows = jdbcTemplate.update(UPDATE_PORT_SQL,
                    authInfo.getPort(), NACOS_TYPE, DELETED_FALSE);
                success = success && updatedRows > 0;
            }

            if (success) {
                LoggerUtil.writeInfoLog("Nacos 认证信息已成功保存到数据库: ip={}, port={}, username={}",
                    authInfo.getServerAddr(), authInfo.getPort(), authInfo.getUsername());
            } else {
                LoggerUtil.writeInfoLog("保存 Nacos 认证信息到数据库时部分或全部操作失败");
            }

            return success;

        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "保存 Nacos 认证信息到数据库失败");
            return false;
        }
    }

    /**
     * 检查数据库中是否存在有效的 Nacos 认证信息
     *
     * @return 如果存在有效认证信息返回 true，否则返回 false
     */
    public static boolean hasNacosAuthInfo() {
        NacosAuthInfo authInfo = loadFromDatabase();
        // Runs the full load with its query and logging, so no row, a failed lookup and an SQL
        // error all count as absent. Otherwise isValid decides.
        return authInfo != null && authInfo.isValid();
    }

    /**
     * 检查数据库中是否存在 Nacos 记录
     *
     * @return 如果存在返回 true，否则返回 false
     */
    public static boolean hasNacosRecord() {
        try {
            JdbcTemplate jdbcTemplate = getJdbcTemplate();
            if (jdbcTemplate == null) {
                return false;
            }

            Integer count = jdbcTemplate.queryForObject(
                COUNT_NACOS_SQL,
                Integer.class,
                DELETED_FALSE, NACOS_TYPE
            );

            // The null check guards the unboxing in count > 0. Any positive count, such as 2 for
            // duplicate rows, counts as present.
            boolean exists = count != null && count > 0;
            return exists;

        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "检查数据库中 Nacos 记录失败");
            return false;
        }
    }

    /**
     * 获取 JdbcTemplate 实例
     */
    private static JdbcTemplate getJdbcTemplate() {
        try {
            // The bean is looked up on every call rather than cached, and any lookup exception is
            // logged and becomes null.
            return SpringContextUtil.getBean(JdbcTemplate.class);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "获取 JdbcTemplate 失败");
            return null;
        }
    }

    /**
     * 从 Map 中提取字符串值
     */
    private static String getStringValue(Map<String, Object> map, String key) {
        Object value = map.get(key);
        // Null maps to an empty string, and other values go through toString and trim. For
        // example, a numeric 8848 becomes "8848" and " admin " becomes "admin".
        return value != null ? value.toString().trim() : "";
    }
}
