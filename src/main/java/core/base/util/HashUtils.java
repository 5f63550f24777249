package core.base.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stable hashes of strings (used as module guids).
 */
public class HashUtils {

    /** MD5 of the string's UTF-8 bytes, as 32 lower-case hex digits. */
    public static String hash(String s) {
        // MD5 is one of the digests every Java platform must provide, so this exception is not
        // expected.
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The mask gives a value from 0 to 255, so every byte is two digits; 16 bytes make
                // 32.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
