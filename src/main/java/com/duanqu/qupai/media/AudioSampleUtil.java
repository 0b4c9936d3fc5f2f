/*
 * Single static helper that measures a block of 16-bit audio.
 */
package com.duanqu.qupai.media;

import java.nio.ShortBuffer;

final class AudioSampleUtil {

    private AudioSampleUtil() {}

    /**
     * Peak absolute value of the 16-bit samples from position to limit (0 to 32768); the buffer's
     * position is left as it was.
     */
    static int getAmplitude(ShortBuffer samples) {
        int peak = 0;
        for (int i = samples.position(); i < samples.limit(); i++) {
            // get(i) is absolute, so the position is untouched; the short widens to int before
            // abs, so -32768 yields 32768.
            peak = Math.max(peak, Math.abs(samples.get(i)));
        }
        return peak;
    }
}
