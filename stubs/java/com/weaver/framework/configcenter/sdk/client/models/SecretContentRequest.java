package com.weaver.framework.configcenter.sdk.client.models;

import com.weaver.framework.configcenter.sdk.client.enums.ConfigCenterSecretModeEnum;

/**
 * Stand-in for the config-center SDK of the product's maker (not served by any registry): a
 * request to encipher (encrypt=true) or decipher the values of a properties content with a secret
 * key.
 */
public class SecretContentRequest {
    private String dataId;
    private String content;
    private boolean encrypt;
    private String secretKey;
    private ConfigCenterSecretModeEnum secretMode;

    public String getDataId() { return dataId; }
    public void setDataId(String dataId) { this.dataId = dataId; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public boolean isEncrypt() { return encrypt; }
    public void setEncrypt(boolean encrypt) { this.encrypt = encrypt; }
    public String getSecretKey() { return secretKey; }
    public void setSecretKey(String secretKey) { this.secretKey = secretKey; }
    public ConfigCenterSecretModeEnum getSecretMode() { return secretMode; }
    public void setSecretMode(ConfigCenterSecretModeEnum secretMode) { this.secretMode = secretMode; }
}
