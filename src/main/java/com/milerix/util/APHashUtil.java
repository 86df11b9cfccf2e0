/*
 * Turns bytes, or a string's bytes in the platform default charset, into an MD5 digest written as
 * lowercase hex, two characters per digest byte.
 */
package com.milerix.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lowercase hexadecimal characters.
 */
public class APHashUtil {

    public static String encryptToMd5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                // %02x pads each byte to two digits, so 0x0a gives "0a", and a negative byte such
                // as -1 prints as "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // When the runtime has no MD5 provider, callers get null, not an exception.
            return null;
        }
    }

    public static String encryptToMd5(String text) {
        return encryptToMd5(text.getBytes());
    }
}
