/*
 * Static helpers for SHA-256 hashing and HMAC-SHA256 signing, each returning null instead of
 * throwing when the JCA algorithm or key is rejected.
 */
package com.dalrivio.publik.filtersort;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

class HashUtils {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Digests the bytes and hex-encodes them, giving 64 lowercase hex characters.
     */
    public static String sha256Hex(byte[] bytes) {
        MessageDigest e = null;
        try {
            e = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
            return null;
        }
        byte[] encodeBytes = e.digest(bytes);
        char[] hex = Hex.encodeHex(encodeBytes);
        return new String(hex).toLowerCase();
    }

    /**
     * Signs the UTF-8 bytes of data with the given key and returns the raw 32-byte MAC rather than
     * hex text.
     */
    public static byte[] hmacSha256(byte[] secretKey, String data) {
        Mac mac = null;
        try {
            mac = Mac.getInstance("HmacSHA256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

        SecretKeySpec secret = new SecretKeySpec(secretKey, mac.getAlgorithm());
        try {
            mac.init(secret);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            return null;
        }
        return mac.doFinal(data.getBytes(UTF8));
    }
}
