/*
 * Turns Base64 PKCS#8 text into an RSA PrivateKey through the RSA KeyFactory.
 */
package weaver.monitor.security;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

/**
 * Reads an RSA private key stored as Base64 PKCS#8 text (PEM header lines allowed).
 */
public class PrivateKeyReader {

    public static PrivateKey getFromBase64(InputStream in) throws IOException, GeneralSecurityException {
        // The regex strips any dashed armor line such as BEGIN PRIVATE KEY, so bare Base64 and PEM
        // both work; the stream is read to the end but not closed here.
        String text = IOUtils.toString(in, "UTF-8").replaceAll("-----[A-Z ]+-----", "");
        byte[] der = Base64.decodeBase64(text.replaceAll("\\s", ""));
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }
}
