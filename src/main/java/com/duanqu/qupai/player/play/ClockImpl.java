/*
 * Counts milliseconds from construction using uptime, which pauses in deep sleep; animations stay
 * in step only when they share one instance.
 */
package com.duanqu.qupai.player.play;

import android.os.SystemClock;

/**
 * Milliseconds of uptime since the clock was made.
 */
public class ClockImpl implements Clock {

    private final long _Base = SystemClock.uptimeMillis();

    @Override
    public long getTime() {
        return SystemClock.uptimeMillis() - _Base;
    }
}
