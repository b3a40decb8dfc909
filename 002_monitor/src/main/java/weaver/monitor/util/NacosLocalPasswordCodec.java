/*
 * Encodes and decodes the local Nacos datasource password through the config center client, using
 * a secret key read from the server_install_config table. Both public methods first check the
 * enableNacosPasswordDecrypt switch in paramConfig.properties, and they return the value untouched
 * when the switch is off or the input is empty. convertPassword wraps the password as a
 * spring.datasource.password property, adds the key and an optional mode, and parses the value
 * back out of the returned property text.
 */
package weaver.monitor.util;

import cn.hutool.core.util.StrUtil;

import com.weaver.framework.configcenter.sdk.client.ConfigCenterClient;
import com.weaver.framework.configcenter.sdk.client.enums.ConfigCenterSecretModeEnum;
import com.weaver.framework.configcenter.sdk.client.models.SecretContentRequest;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.RuntimeUtil;

/**
 * 本地Nacos数据源密码编解码工具。
 */
public class NacosLocalPasswordCodec {

	private NacosLocalPasswordCodec() {
	}

	private static final String PARAM_CONFIG_PATH =
			RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator
					+ "app" + File.separator
					+ "config" + File.separator
					+ "paramConfig.properties";

	private static final String ENABLE_DECRYPT_KEY = "enableNacosPasswordDecrypt";
	private static final String MODE_KEY = "mode";

	private static final String PASSWORD_KEY = "spring.datasource.password";
	private static final String PARAM_DATA_ID = "paramConfig.properties";
	private static final String CONFIG_SECRET_KEY = "configSecretkey";

	private static final String QUERY_CONFIG_SECRET_KEY_SQL =
			"select config_value from server_install_config "
					+ "where deleted = 0 and config_key = ? order by id asc";

	public static boolean isLocalPasswordDecryptEnabled() {
		String enableSwitch = StrUtil.trim(StrUtil.emptyToDefault(PropUtil.getProperties(PARAM_CONFIG_PATH, ENABLE_DECRYPT_KEY), ""));
		// Only the trimmed value "1" turns the feature on; a missing key or any other value leaves
		// it off.
		return "1".equals(enableSwitch);
	}

	public static String decodeForRead(String rawPassword) {
		if (StrUtil.isEmpty(rawPassword)) {
			return rawPassword;
		}
		if (!isLocalPasswordDecryptEnabled()) {
			return rawPassword;
		}
		try {
			return convertPassword(rawPassword, false);
		} catch (Exception e) {
			LoggerUtil.writeErrorLog(e, "本地Nacos密码解密失败，回退使用原始值");
			return rawPassword;
		}
	}

	public static String encodeForWrite(String plainPassword) {
		if (StrUtil.isEmpty(plainPassword)) {
			return plainPassword;
		}
		if (!isLocalPasswordDecryptEnabled()) {
			return plainPassword;
		}
		try {
			return convertPassword(plainPassword, true);
		} catch (Exception e) {
			LoggerUtil.writeErrorLog(e, "本地Nacos密码加密失败");
			throw new IllegalStateException("本地Nacos密码加密失败", e);
		}
	}

	private static String convertPassword(String password, boolean isEncrypt) {
		String secretKey = getConfigSecretKey();
		// An empty result from getConfigSecretKey stops here, and that includes a query that
		// failed.
		if (StrUtil.isBlank(secretKey)) {
			throw new IllegalStateException("server_install_config中configSecretkey为空，无法执行本地Nacos密码编解码");
		}

		SecretContentRequest request = new SecretContentRequest();
		request.setDataId(PARAM_DATA_ID);
		request.setContent(PASSWORD_KEY + "=" + password);
		request.setEncrypt(isEncrypt);
		request.setSecretKey(secretKey);
		fillSecretMode(request);

		String secretContent = ConfigCenterClient.getSecretContent(request);
		return parsePasswordValue(secretContent);
	}

	private static void fillSecretMode(SecretContentRequest request) {
		String mode = StrUtil.trim(StrUtil.emptyToDefault(PropUtil.getProperties(PARAM_CONFIG_PATH, MODE_KEY), ""));
		// Only "1" and "2" set a mode; with any other value the request keeps its default.
		if ("1".equals(mode)) {
			request.setSecretMode(ConfigCenterSecretModeEnum.MODE1);
		} else if ("2".equals(mode)) {
			request.setSecretMode(ConfigCenterSecretModeEnum.MODE2);
		}
	}

	private static String parsePasswordValue(String secretContent) {
		if (StrUtil.isBlank(secretContent)) {
			throw new IllegalStateException("配置中心返回的密文内容为空");
		}
		// The limit of 2 splits on the first "=" only, so "spring.datasource.password=ab==\n"
		// yields "ab==" once the trailing line break is stripped.
		String[] split = secretContent.split("=", 2);
		if (split.length != 2) {
			throw new IllegalStateException("配置中心返回内容格式异常: " + secretContent);
		}
		return split[1].replaceAll("[\\r\\n]+$", "");
	}

	private static String getConfigSecretKey() {
		try {
			JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
			if (jdbcTemplate == null) {
				return "";
			}
			// Rows that are not deleted come back ordered by id, and the first row, the one with
			// the lowest id, supplies the key.
			List<Map<String, Object>> mapList = jdbcTemplate.queryForList(QUERY_CONFIG_SECRET_KEY_SQL, CONFIG_SECRET_KEY);
			if (mapList == null || mapList.isEmpty()) {
				return "";
			}
			Object value = mapList.get(0).get("config_value");
			return value == null ? "" : value.toString().trim();
		} catch (Exception e) {
			LoggerUtil.writeErrorLog(e, "查询configSecretkey失败");
			return "";
		}
	}
}
