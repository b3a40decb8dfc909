package weaver.monitor.security;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

import weaver.monitor.util.RsaUtil;

/**
 * RSA encryption with the monitor's public key (the one RsaUtil hands to the front end), so that
 * RsaUtil.doFinal can decrypt the result.
 */
public class RSAUtil {

    /**
     * Encrypts the UTF-8 text and returns it as Base64.
     */
    public static String cEncryptWithBase64(String text) throws Exception {
        String pub = RsaUtil.getRSA_PUB().replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decodeBase64(pub)));
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.encodeBase64String(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
