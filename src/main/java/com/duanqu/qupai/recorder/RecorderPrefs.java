/*
 * Keeps a self-timer use count in shared preferences and derives the timer settings from it. The
 * initial delay is 3000 ms while the cancel tip applies, otherwise 1000 ms. The countdown delay
 * (5000 ms) and tick interval (1000 ms) are fixed.
 */
package com.duanqu.qupai.recorder;

import android.content.SharedPreferences;

public class RecorderPrefs {

    private final SharedPreferences _Prefs;

    public RecorderPrefs(final SharedPreferences prefs) {
        _Prefs = prefs;
    }

    public void increaseSelfTimerUseCount() {
        // Reads the stored count, which defaults to 0, and writes count plus one. apply commits in
        // memory at once and writes to disk asynchronously.
        _Prefs.edit().putInt(KEY_SELT_TIMER_USE_COUNT, getSelfTimerUseCount() + 1).apply();
    }

    private int getSelfTimerUseCount() {
        return _Prefs.getInt(KEY_SELT_TIMER_USE_COUNT, 0);
    }

    public int getSelfTimerInitialDelay() {
        return hasSelfTimerCancelTip() ? 3000 : 1000;
    }

    public int getSelfTimerDelay() {
        return 5000;
    }

    public long getSelfTimerInterval() {
        return 1000;
    }

    public boolean hasSelfTimerCancelTip() {
        // True for counts 0 through 3, so it holds for the first four increments. For example,
        // count 3 gives true and count 4 gives false.
        return getSelfTimerUseCount() <= 3;
    }

    private static final String KEY_SELT_TIMER_USE_COUNT = "com.duanq.qupai.recorder.SELT_TIMER_USE_COUNT";
}
