/*
 * Hashes text for the HTTP layer with the platform MessageDigest and turns the 16-byte digest into
 * a 32-character hex string. If the MD5 algorithm cannot be found, it throws an unchecked
 * exception, so callers need no catch.
 */
package com.alvaza.base.http;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    /**
     * The lower-case hex MD5 of the text's UTF-8 bytes; "" for null.
     */
    public static String getMD5(String text) {
        if (text == null) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // The high nibble goes first and is masked so the sign extension of a negative
                // byte does no harm. For example, byte 0xA3 (-93) gives 'a' then '3'. forDigit
                // gives lower-case letters.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
