package com.weaver.framework.configcenter.sdk.client.enums;

/**
 * Stand-in for the config-center SDK of the product's maker (not served by any registry): the
 * ways a secret content is enciphered. MODE1: AES/ECB; MODE2: AES/CBC with a random IV sent in
 * front of the cipher text.
 */
public enum ConfigCenterSecretModeEnum {
    MODE1, MODE2
}
