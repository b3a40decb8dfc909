/*
 * Holds an RSA key pair loaded at class load from two classpath resources beside this class, and
 * decrypts Base64 text with the private key. initRSA fills in the public key text and one shared
 * decrypt Cipher. doFinal uses that Cipher and rebuilds it once after a failure.
 */
package weaver.monitor.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.PrivateKey;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

import weaver.monitor.security.PrivateKeyReader;

public class RsaUtil 
{
	private static final String PUB_KEY_NAME = "login_rsa_2048_pub.key";
	private static final String PRI_KEY_NAME = "login_rsa_2048_priv.key";
	 
	private static Cipher DECRYPT_CIPHER = null;
	private static byte[] RSA_PUB_BYTES = null;
	private static String RSA_PUB = null;
	private static PrivateKey PRI_KEY = null;

	static
	{
		initRSA();
	}
	
	private static void initRSA()
	{
		InputStream pubin = null;
		InputStream priin = null;
		try 
		{
			ByteArrayOutputStream pubos = new ByteArrayOutputStream();  
			pubin = RsaUtil.class.getResourceAsStream(PUB_KEY_NAME);
			IOUtils.copy(pubin, pubos);
			RSA_PUB_BYTES = pubos.toByteArray();
			// These bytes are decoded with the platform default charset.
			RSA_PUB = new String(RSA_PUB_BYTES);
			priin = RsaUtil.class.getResourceAsStream(PRI_KEY_NAME);
			PRI_KEY = PrivateKeyReader.getFromBase64(priin);
			
			
			DECRYPT_CIPHER = Cipher.getInstance("RSA");
			DECRYPT_CIPHER.init(Cipher.DECRYPT_MODE, PRI_KEY);
		} 
		catch (Exception e) 
		{
			// A failed load is only printed, and the fields it did not reach stay unset.
			e.printStackTrace();
		}
		finally
		{
			IOUtils.closeQuietly(pubin);
			IOUtils.closeQuietly(priin);
		}
	}
	
	/**
	 * 获取前端公钥
	 * 
	 */
	public static String getRSA_PUB()
	{
		return RSA_PUB;
	}
	
	/**
	 * The method is synchronized because every caller shares the one stateful Cipher.
	 */
	public static synchronized String doFinal(String str)
	{
		try
		{
			return new String(DECRYPT_CIPHER.doFinal(Base64.decodeBase64(str)),"UTF-8");
		}
		catch (Exception e)
		{
			System.out.println("Rsa:"+str);
			e.printStackTrace();
			// Reloads the keys and the Cipher, then tries once more; if the second attempt also
			// fails, the method returns "".
			RsaUtil.initRSA();
			try
			{
				return new String(DECRYPT_CIPHER.doFinal(Base64.decodeBase64(str)),"UTF-8");
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				return "";
			}
		}
	}
	
	
}
