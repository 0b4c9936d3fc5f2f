/*
 * Packs four-character codes, as used for media format tags, into a big-endian int.
 */
package com.duanqu.qupai.utils;

public final class FourCC {

    private FourCC() {}

    /**
     * Packs a four-character code into an int, first character in the highest byte:
     * "mp4a" gives 0x6d703461.
     */
    public static int getValue(String code) {
        // Only the low byte of each char is kept, and a code shorter than four characters throws.
        return (code.charAt(0) & 0xff) << 24
                | (code.charAt(1) & 0xff) << 16
                | (code.charAt(2) & 0xff) << 8
                | (code.charAt(3) & 0xff);
    }
}
