package weaver.monitor.util;

import java.security.SecureRandom;
import java.util.Date;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

/**
 * The login token: an HS256 JWT whose subject is the user name, valid for ttl milliseconds.
 * The key is made at random when the monitor starts, so a restart asks for a new login.
 */
public class JwtUtil {

    /**
     * 有效期 12 小时
     */
    public static final long JWT_TTL = 12 * 60 * 60 * 1000L;

    public static String createJWT(String subject) {
        return createJWT(subject, JWT_TTL);
    }

    public static String createJWT(String subject, long ttlMillis) {
        long now = System.currentTimeMillis();
        return Jwts.builder()
                .setId(UUID.randomUUID().toString())
                .setSubject(subject)
                .setIssuer("monitor")
                .setIssuedAt(new Date(now))
                .setExpiration(new Date(now + ttlMillis))
                .signWith(SignatureAlgorithm.HS256, generalKey())
                .compact();
    }

    /**
     * The token's claims; throws when the token is malformed, wrongly signed or expired.
     */
    public static Claims parseJWT(String jwt) {
        return Jwts.parser().setSigningKey(generalKey()).parseClaimsJws(jwt).getBody();
    }

    private static final SecretKey KEY;

    static {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        KEY = new SecretKeySpec(key, "HmacSHA256");
    }

    private static SecretKey generalKey() {
        return KEY;
    }
}
