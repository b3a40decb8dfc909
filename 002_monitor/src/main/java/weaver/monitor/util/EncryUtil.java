/*
 * Encrypts a .zip file into a .wes file and back with AES/ECB/PKCS5Padding, streaming the bytes
 * through a CipherInputStream straight into the target file. Both directions derive their key from
 * the same static string through initSecretKey. A file written by encryptPackage is therefore
 * readable by decryptPackage only if that string yields the same key. Each package method reports
 * any failure as false.
 */
package weaver.monitor.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;

import weaver.monitor.log.Logger;

public class EncryUtil {

    private static String encryptKey = "ENCRYPT_KEY_PLACEHOLDER";

    private static Logger logger = Logger.getLogger(EncryUtil.class);

    public static boolean encryptPackage(String sourceZipPath, String targetWesPath) {
        try {
            // The extension check is case-sensitive, so a.ZIP is rejected. The target path is not
            // checked, and copyInputStreamToFile creates any missing parent directories.
            if (null == sourceZipPath || "".equals(sourceZipPath.trim()) || !sourceZipPath.endsWith(".zip")) {
                logger.error("文件路径不合法，无法进行加密");
                return false;
            }
            File sourcePackage = new File(sourceZipPath);
            if (!sourcePackage.exists()){
                logger.error("zip源文件不存在");
                return false;
            }
            // The streams close in reverse order, cipher stream first. PKCS5 padding makes the
            // output a multiple of 16 bytes: 100 bytes become 112, and 96 bytes also become 112
            // because a whole pad block is added.
            try (InputStream inputStream = new BufferedInputStream(new FileInputStream(sourcePackage));
                 InputStream encryptedInputStream = encrypt(inputStream, encryptKey);) {
                //copy InputStream to File
                FileUtils.copyInputStreamToFile(encryptedInputStream, new File(targetWesPath));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean decryptPackage(String sourceWesPath,String targetZipPath){
        try {
            if (null == sourceWesPath || "".equals(sourceWesPath.trim()) || !sourceWesPath.endsWith(".wes")) {
                logger.error("文件路径不合法，无法进行解密");
                return false;
            }
            File sourceZip = new File(sourceWesPath);
            if (!sourceZip.exists()){
                logger.error("wes源文件不存在");
                return false;
            }
            try (InputStream inputStream = new BufferedInputStream(new FileInputStream(sourceWesPath));
                 InputStream decryptedInputStream = decrypt(inputStream, encryptKey);) {
                //copy InputStream to File
                FileUtils.copyInputStreamToFile(decryptedInputStream, new File(targetZipPath));
            } catch (Exception e) {
                // Both the inner and outer catch return false; the inner one covers failures while
                // opening or copying the streams.
                e.printStackTrace();
                return false;
            }
        }catch (Exception exception){
            exception.printStackTrace();
            return false;
        }
        return true;
    }

    private static InputStream encrypt(InputStream inputStream, String secretKey) throws Exception {
        byte[] key = initSecretKey(secretKey);
        Key k = toKey(key);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, k);
        CipherInputStream cipherInputStream = new CipherInputStream(inputStream, cipher);
        return cipherInputStream;
    }

    public static byte[] initSecretKey(String secretKey) {
        // 返回生成指定算法的秘密密钥的KeyGenerator对象
        KeyGenerator kg = null;
        try {
            kg = KeyGenerator.getInstance("AES");
            //AES 要求密钥长度为128 192 256
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            // The code relies on seeding SHA1PRNG before any output so that the same string
            // repeats the same 16-byte key. getBytes uses the platform default charset, so a
            // non-ASCII string may give different keys on differently configured machines.
            secureRandom.setSeed(secretKey.getBytes());
            kg.init(128, secureRandom);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // The empty array reaches toKey, where SecretKeySpec rejects an empty key with
            // IllegalArgumentException. The package methods catch that exception and return false.
            return new byte[0];
        }
        //生成秘密密钥
        SecretKey secretKey1 = kg.generateKey();
        //获得原始对称密钥的字节数组
        return secretKey1.getEncoded();
    }

    private static Key toKey(byte[] key) {
        // 生成密钥
        Key secretKey = new SecretKeySpec(key, "AES");
        return secretKey;
    }

    /**
     * Public counterpart of encrypt with the same key derivation. Nothing is checked here; the
     * data is only deciphered as the returned stream is read.
     */
    public static InputStream decrypt(InputStream InputStream, String secretKey) throws Exception {
        byte[] key = initSecretKey(secretKey);
        Key k = toKey(key);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, k);
        CipherInputStream cipherInputStream = new CipherInputStream(InputStream, cipher);
        return cipherInputStream;
    }
}
