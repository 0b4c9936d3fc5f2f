/*
 * Converts between nanoseconds, float seconds and milliseconds.
 */
package com.duanqu.qupai.media;

import java.util.concurrent.TimeUnit;

public final class TimeUnitUtil {

    private TimeUnitUtil() {}

    public static float nanosToSeconds(long nanos) {
        // A float keeps about seven significant digits, so sub-microsecond detail is lost once
        // values reach a few seconds.
        return nanos / (float) TimeUnit.SECONDS.toNanos(1);
    }

    public static long secondsToNanos(float seconds) {
        // The cast truncates toward zero.
        return (long) (seconds * TimeUnit.SECONDS.toNanos(1));
    }

    public static long nanosToMilliseconds(long nanos) {
        return TimeUnit.NANOSECONDS.toMillis(nanos);
    }
}
