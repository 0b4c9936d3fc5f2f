/*
 * Maps each range to a fixed int code; the codes must stay as they are.
 */
package com.duanqu.qupai.media;

/**
 * Value range of YUV samples; value is the code the native side uses.
 */
public enum ColorRange {

    UNSPECIFIED(0),
    /** limited range, Y 16-235 */
    MPEG(1),
    /** full range, Y 0-255 */
    JPEG(2);

    public final int value;

    ColorRange(int value) {
        this.value = value;
    }
}
