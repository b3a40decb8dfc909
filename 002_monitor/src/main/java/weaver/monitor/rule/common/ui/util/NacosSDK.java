package weaver.monitor.rule.common.ui.util;

import com.weaver.framework.configcenter.sdk.client.ConfigCenterClient;
import com.weaver.framework.configcenter.sdk.client.models.SecretContentRequest;

/**
 * The config center's client calls the monitor makes for Nacos configuration files.
 */
public class NacosSDK {

    /**
     * The content of a configuration file (dataId = its name) encrypted (or decrypted) with the
     * config center's secret key, as the config center stores it.
     */
    public static String getEncryptContent(String dataId, String content, String secretKey, boolean encrypt) {
        SecretContentRequest request = new SecretContentRequest();
        request.setDataId(dataId);
        request.setContent(content);
        request.setSecretKey(secretKey);
        request.setEncrypt(encrypt);
        return ConfigCenterClient.getSecretContent(request);
    }
}
