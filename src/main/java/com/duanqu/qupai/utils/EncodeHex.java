/*
 * Encodes bytes as two lower-case hex digits each, and applies that to MD5 digests of strings.
 */
package com.duanqu.qupai.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests as lower-case hex text.
 */
public class EncodeHex {

    /**
     * MD5 of the text's UTF-8 bytes.
     */
    public static String toMd5(String text) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return hex(md5.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // MD5 is one of the digests every Java platform must provide.
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            // Masking removes sign extension. Byte 0xAB is -85; shifted right by 4 it is -6, and
            // -6 & 0xf is 10, so the pair written is "ab".
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
