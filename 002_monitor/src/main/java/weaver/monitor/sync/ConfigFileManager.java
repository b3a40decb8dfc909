/*
 * Reads and writes the Nacos username, password and namespace in paramConfig.properties under
 * app/config below RuntimeUtil.E_MONITOR_ROOT_PATH; server address and port are neither read nor
 * written here. The password goes through NacosLocalPasswordCodec in both directions:
 * encodeForWrite before PropUtil stores it, and decodeForRead after getSetting loads it. Reads go
 * through getSetting, which reloads the file for every key, and writes go through
 * PropUtil.putSafeProperties one key at a time. Failures are logged and reported to callers as
 * null or false rather than thrown.
 */
package weaver.monitor.sync;

import cn.hutool.core.util.StrUtil;
import cn.hutool.setting.Setting;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.util.LoggerUtil;
import weaver.monitor.util.NacosLocalPasswordCodec;
import weaver.monitor.util.PropUtil;

/**
 * 负责从 app/config 目录读取并写入 Nacos 登录认证信息。
 *
 * <p>该服务当前仅维护用户名、密码和命名空间，不负责保存服务器地址。</p>
 */
public class ConfigFileManager {

    /**
     * 配置文件中用户名的 key
     */
    private static final String USERNAME_KEY = "username";

    /**
     * 配置文件中密码的 key
     */
    private static final String PASSWORD_KEY = "password";

    /**
     * 配置文件中命名空间的 key
     */
    private static final String NAMESPACE_KEY = "nameSpace";

    /**
     * 参数配置文件路径
     */
    private static final String PARAM_CONFIG_PATH =
        RuntimeUtil.E_MONITOR_ROOT_PATH
        + File.separator
        + "app"
        + File.separator
        + "config"
        + File.separator
        + "paramConfig.properties";

    /**
     * Private constructor, so callers use the class only through its static methods.
     */
    private ConfigFileManager() {
        // 工具类，防止实例化
    }

    /**
     * 从配置文件读取 Nacos 认证信息
     *
     * @return 包含配置文件认证信息的对象，如果配置文件不存在或信息不完整则返回 null
     */
    public static NacosAuthInfo loadFromConfigFile() {
        try {
            LoggerUtil.writeInfoLog("开始从配置文件读取 Nacos 认证信息: {}", PARAM_CONFIG_PATH);

            File configFile = new File(PARAM_CONFIG_PATH);
            // A missing file returns null before any key is read and logs the path, so the log
            // separates this case from a file with empty keys.
            if (!configFile.exists()) {
                LoggerUtil.writeInfoLog("配置文件不存在: {}", PARAM_CONFIG_PATH);
                return null;
            }

            // 读取用户名和密码
            String username = getSetting(PARAM_CONFIG_PATH, USERNAME_KEY);
            String password = getSetting(PARAM_CONFIG_PATH, PASSWORD_KEY);
            // Decoding happens before the emptiness checks below, so those checks look at the
            // decoded password rather than the stored text.
            password = NacosLocalPasswordCodec.decodeForRead(password);
            String namespace = getSetting(PARAM_CONFIG_PATH, NAMESPACE_KEY);

            // 检查用户名和密码是否都存在
            if (StrUtil.isEmpty(username) && StrUtil.isEmpty(password)) {
                LoggerUtil.writeInfoLog("配置文件中未找到 Nacos 认证信息（用户名和密码均为空）");
                return null;
            }

            // Username and password are both required, while namespace may be empty. Example:
            // username nacos with an empty password reaches the else branch and returns null with
            // the missing-password log. An empty username returns null whatever the password
            // holds.
            if (StrUtil.isEmpty(username) || StrUtil.isEmpty(password)) {
                if (StrUtil.isEmpty(username)) {
                    LoggerUtil.writeInfoLog("配置文件中 Nacos 认证信息不完整：缺少用户名");
                    return null;
                } else {
                    LoggerUtil.writeInfoLog("配置文件中 Nacos 认证信息不完整：缺少密码");
                    return null;
                }
            }

            // 创建认证信息对象
            NacosAuthInfo authInfo = new NacosAuthInfo();
            // Only username, password, namespace and source type are filled, so server address and
            // port stay unset in the returned object.
            authInfo.setUsername(username);
            authInfo.setPassword(password);
            authInfo.setNamespace(namespace);
            authInfo.setSourceType(NacosAuthInfo.SourceType.CONFIG_FILE);

            if (StrUtil.isEmpty(namespace)) {
                LoggerUtil.writeInfoLog("从配置文件成功读取 Nacos 认证信息: username={}, namespace=未配置", username);
            } else {
                LoggerUtil.writeInfoLog("从配置文件成功读取 Nacos 认证信息: username={}, namespace={}", username, namespace);
            }
            LoggerUtil.writeInfoLog("注意：配置文件中未包含服务器连接信息（IP和端口），需要从数据库获取");

            return authInfo;

        } catch (Exception e) {
            // Any exception, including one from the codec, is logged and turned into null.
            LoggerUtil.writeErrorLog(e, "从配置文件读取 Nacos 认证信息失败");
            return null;
        }
    }

    /**
     * 将认证信息写入配置文件
     *
     * @param authInfo 认证信息对象
     * @return 执行是否成功
     */
    public static boolean saveToConfigFile(NacosAuthInfo authInfo) {
        if (authInfo == null) {
            LoggerUtil.writeInfoLog("认证信息为空，无法写入配置文件");
            return false;
        }

        try {
            LoggerUtil.writeInfoLog("开始将 Nacos 认证信息写入配置文件: {}", PARAM_CONFIG_PATH);

            File configFile = new File(PARAM_CONFIG_PATH);
            // The parent directory is created first because validateFile creates only the file
            // itself. If mkdirs reports failure, the method returns false before touching the
            // file.
            if (!configFile.getParentFile().exists()) {
                boolean created = configFile.getParentFile().mkdirs();
                if (!created) {
                    LoggerUtil.writeInfoLog("无法创建配置文件目录: {}", configFile.getParentFile().getAbsolutePath());
                    return false;
                }
            }

            // 确保配置文件存在（如果不存在则创建）
            validateFile(configFile, true);

            // 写入用户名
            if (StrUtil.isNotEmpty(authInfo.getUsername())) {
                // validateFile has just created the file if it was missing. It throws a
                // RuntimeException when the path is not a readable, writable regular file, and the
                // catch below turns that into false. Only non-empty fields are written, so an
                // empty namespace keeps whatever namespace the file already holds.
                PropUtil.putSafeProperties(PARAM_CONFIG_PATH, USERNAME_KEY, authInfo.getUsername());
                LoggerUtil.writeInfoLog("已写入用户名到配置文件: {}", authInfo.getUsername());
            }

            // 写入密码
            if (StrUtil.isNotEmpty(authInfo.getPassword())) {
                // The file holds whatever encodeForWrite returns, not the plain password, and
                // loadFromConfigFile reverses it with decodeForRead.
                String encodedPassword = NacosLocalPasswordCodec.encodeForWrite(authInfo.getPassword());
                PropUtil.putSafeProperties(PARAM_CONFIG_PATH, PASSWORD_KEY, encodedPassword);
                LoggerUtil.writeInfoLog("已写入密码到配置文件");
            }

            // 写入命名空间
            if (StrUtil.isNotEmpty(authInfo.getNamespace())) {
                PropUtil.putSafeProperties(PARAM_CONFIG_PATH, NAMESPACE_KEY, authInfo.getNamespace());
                LoggerUtil.writeInfoLog("已写入命名空间到配置文件: {}", authInfo.getNamespace());
            }

            LoggerUtil.writeInfoLog("Nacos 认证信息已成功写入配置文件: username={}, namespace={}",
                authInfo.getUsername(), authInfo.getNamespace());

            // True means no step threw. It does not confirm that a key was written; when all three
            // fields are empty, nothing is written and the result is still true.
            return true;

        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "写入 Nacos 认证信息到配置文件失败");
            return false;
        }
    }

    /**
     * 检查配置文件中是否存在有效的 Nacos 认证信息
     *
     * @return 如果存在有效认证信息返回 true，否则返回 false
     */
    public static boolean hasNacosAuthInfo() {
        NacosAuthInfo authInfo = loadFromConfigFile();
        // Runs the full load, including password decoding. A null result counts as absent, and
        // otherwise isValid decides.
        return authInfo != null && authInfo.isValid();
    }

    /**
     * 清除配置文件中的 Nacos 认证信息
     *
     * @return 执行是否成功
     */
    public static boolean clearNacosAuthInfo() {
        // Writes empty strings instead of removing keys, and does not check the file or directory
        // first. After a successful clear, loadFromConfigFile sees an empty username and returns
        // null.
        try {
            LoggerUtil.writeInfoLog("开始清除配置文件中的 Nacos 认证信息");

            // 清除用户名
            PropUtil.putSafeProperties(PARAM_CONFIG_PATH, USERNAME_KEY, "");
            // 清除密码
            PropUtil.putSafeProperties(PARAM_CONFIG_PATH, PASSWORD_KEY, "");
            // 清除命名空间
            PropUtil.putSafeProperties(PARAM_CONFIG_PATH, NAMESPACE_KEY, "");

            LoggerUtil.writeInfoLog("配置文件中的 Nacos 认证信息已清除");
            return true;

        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "清除配置文件中的 Nacos 认证信息失败");
            return false;
        }
    }

    /**
     * 通用的配置文件读取方法
     *
     * @param path 配置文件路径
     * @param key 配置项键名
     * @return 配置项的值，如果不存在或读取失败则返回空字符串
     */
    private static String getSetting(String path, String key) {
        try {
            // A missing file yields an empty string without constructing a Setting.
            if (!new File(path).exists()) {
                return "";
            }

            // Each call builds and loads its own Setting, so reading three keys loads the file
            // three times and always sees its current contents.
            Setting setting = new Setting(path);
            setting.load();
            String value = setting.getStr(key);

            // A missing key gives null from getStr, which emptyToDefault turns into an empty
            // string. Together with the other branches, callers never receive null.
            return StrUtil.emptyToDefault(value, "");

        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "读取配置项失败: path={}, key={}", path, key);
            return "";
        }
    }

    /**
     * 文件校验
     *
     * @param file   文件
     * @param isFile true 表示文件，false 表示目录
     */
    private static void validateFile(File file, Boolean isFile) {
        // Creates the path when it is missing, then checks its kind and access. Every failure is a
        // RuntimeException, which saveToConfigFile catches in its general catch.
        if (!file.exists()) {
            if (isFile) {
                try {
                    if (!file.createNewFile()) {
                        throw new RuntimeException("无法创建文件: " + file.getAbsolutePath());
                    }
                } catch (Exception e) {
                    throw new RuntimeException("创建文件失败: " + file.getAbsolutePath(), e);
                }
            } else {
                if (!file.mkdirs()) {
                    throw new RuntimeException("无法创建目录: " + file.getAbsolutePath());
                }
            }
        }

        // These checks also apply to a path that already existed; for example, a directory named
        // paramConfig.properties fails the regular-file check.
        if (isFile && !file.isFile()) {
            throw new RuntimeException("路径不是有效文件: " + file.getAbsolutePath());
        }

        if (!isFile && !file.isDirectory()) {
            throw new RuntimeException("路径不是有效目录: " + file.getAbsolutePath());
        }

        if (!file.canRead()) {
            throw new RuntimeException("文件不可读: " + file.getAbsolutePath());
        }

        // Write access is required only for files, while directories need just read access.
        if (isFile && !file.canWrite()) {
            throw new RuntimeException("文件不可写: " + file.getAbsolutePath());
        }
    }
}
