/*
 * Small numeric helpers for power-of-two rounding, clamping, a Gaussian density and the sign of a
 * number.
 */
package com.duanqu.qupai.utils;

public final class MathUtil {

    private MathUtil() {}

    /**
     * Rounds value up to a multiple of alignment, which must be a power of two: align2(100, 16)
     * is 112.
     */
    public static int align2(int value, int alignment) {
        // An already aligned value stays put: 112 + 15 = 127, and clearing the low four bits gives
        // 112 again.
        return (value + alignment - 1) & ~(alignment - 1);
    }

    public static float clamp(float value, float min, float max) {
        // Expects min <= max; a NaN value is returned unchanged, since both comparisons are false.
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * Normal density with mean 0 and deviation sigma, at x.
     */
    public static double gaussian(double sigma, double x) {
        return Math.exp(-x * x / (2 * sigma * sigma)) / (Math.sqrt(2 * Math.PI) * sigma);
    }

    /**
     * -1, 0 or 1 after the sign of value.
     */
    public static int signum(long value) {
        return Long.signum(value);
    }
}
