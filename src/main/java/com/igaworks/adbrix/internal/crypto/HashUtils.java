/*
 * Hashing and decryption helpers that log any failure as a debug-only warning and return null
 * instead of throwing, so callers must handle null. The two hash methods hex-encode their digest
 * through toHex. decrypt takes its key material from the Adbrix singleton's secret key at each
 * call.
 */
package com.igaworks.adbrix.internal.crypto;

import com.igaworks.adbrix.Adbrix;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class HashUtils {
    /**
     * SHA-256 of the text, in lower-case hex.
     */
    public static String hash(String text) {
        try {
            // A null text throws inside the try block, so it also yields null.
            return toHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            Adbrix.getInstance().getLogger().w("HashUtils", e, true);
            return null;
        }
    }

    /**
     * HMAC-SHA256 of the text with the key, in lower-case hex.
     */
    public static String hash(String text, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key's UTF-8 bytes are used as they are, whatever their length.
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return toHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            Adbrix.getInstance().getLogger().w("HashUtils", e, true);
            return null;
        }
    }

    /**
     * Decrypts Base64 of a 16-byte IV followed by AES/CBC/PKCS5 cipher text, keyed with the first
     * 16 bytes of SHA-256 of the app's secret key. Null when it fails.
     */
    public static String decrypt(String text) {
        try {
            // The basic Base64 decoder rejects URL-safe or line-wrapped input, which then returns
            // null.
            byte[] data = Base64.getDecoder().decode(text);
            // SHA-256 gives 32 bytes; only the first 16 are kept below, which selects AES-128.
            byte[] key = MessageDigest.getInstance("SHA-256")
                    .digest(Adbrix.getInstance().getSecretKey().getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"),
                    new IvParameterSpec(Arrays.copyOf(data, 16)));
            // Input shorter than 16 bytes makes the length negative, so doFinal throws and null is
            // returned; a wrong key usually fails the padding check and ends the same way.
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Adbrix.getInstance().getLogger().w("HashUtils", e, true);
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Formatter treats a byte as unsigned for %x, so -1 becomes "ff"; the 32 bytes of
            // SHA-256 give 64 hex characters.
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
