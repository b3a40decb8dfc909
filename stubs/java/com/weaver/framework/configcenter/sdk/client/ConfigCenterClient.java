package com.weaver.framework.configcenter.sdk.client;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.weaver.framework.configcenter.sdk.client.enums.ConfigCenterSecretModeEnum;
import com.weaver.framework.configcenter.sdk.client.models.SecretContentRequest;

/**
 * Stand-in for the config-center SDK of the product's maker (not served by any registry). Only
 * getSecretContent, the member the monitor calls: every "key=value" line of the content gets its
 * value enciphered (or deciphered) with AES under a 128-bit key taken from the SHA-256 of the
 * secret key; the cipher text is Base64. No mode means MODE1.
 */
public class ConfigCenterClient {

    private ConfigCenterClient() {
    }

    public static String getSecretContent(SecretContentRequest request) {
        if (request.getSecretKey() == null || request.getSecretKey().isEmpty()) {
            throw new IllegalArgumentException("secretKey is required");
        }
        StringBuilder rs = new StringBuilder();
        for (String line : request.getContent().split("\n", -1)) {
            int eq = line.indexOf('=');
            if (rs.length() > 0) {
                rs.append('\n');
            }
            if (eq < 0 || line.trim().startsWith("#")) {
                rs.append(line);
                continue;
            }
            String value = line.substring(eq + 1);
            rs.append(line, 0, eq + 1).append(request.isEncrypt()
                    ? encrypt(value, request.getSecretKey(), request.getSecretMode())
                    : decrypt(value.trim(), request.getSecretKey(), request.getSecretMode()));
        }
        return rs.toString();
    }

    private static SecretKeySpec key(String secretKey) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(secretKey.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    private static String encrypt(String value, String secretKey, ConfigCenterSecretModeEnum mode) {
        try {
            byte[] plain = value.getBytes(StandardCharsets.UTF_8);
            if (mode == ConfigCenterSecretModeEnum.MODE2) {
                byte[] iv = new byte[16];
                new SecureRandom().nextBytes(iv);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, key(secretKey), new IvParameterSpec(iv));
                byte[] enc = cipher.doFinal(plain);
                byte[] all = Arrays.copyOf(iv, iv.length + enc.length);
                System.arraycopy(enc, 0, all, iv.length, enc.length);
                return Base64.getEncoder().encodeToString(all);
            }
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key(secretKey));
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain));
        } catch (Exception e) {
            throw new IllegalStateException("encrypt failed", e);
        }
    }

    private static String decrypt(String value, String secretKey, ConfigCenterSecretModeEnum mode) {
        try {
            byte[] all = Base64.getDecoder().decode(value);
            byte[] plain;
            if (mode == ConfigCenterSecretModeEnum.MODE2) {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, key(secretKey), new IvParameterSpec(Arrays.copyOf(all, 16)));
                plain = cipher.doFinal(all, 16, all.length - 16);
            } else {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, key(secretKey));
                plain = cipher.doFinal(all);
            }
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("decrypt failed", e);
        }
    }
}
