/*
 * Wait and join wrappers that log interrupts instead of throwing them.
 */
package com.duanqu.qupai.utils;

import android.util.Log;

public final class ThreadUtil {

    private static final String TAG = "ThreadUtil";

    private ThreadUtil() {}

    /**
     * Waits on obj, whose monitor the caller holds. An interrupt just ends the wait, so callers
     * check their condition in a loop.
     */
    public static void wait(Object obj) {
        try {
            // wait can also return without a notify, another reason callers must loop; called
            // without the monitor, it throws IllegalMonitorStateException.
            obj.wait();
        } catch (InterruptedException e) {
            Log.w(TAG, "wait interrupted", e);
        }
    }

    /**
     * Returns once thread has ended, whatever interrupts come meanwhile.
     */
    public static void join(Thread thread) {
        while (true) {
            try {
                thread.join();
                return;
            } catch (InterruptedException e) {
                // The interrupt is consumed by the exception, and the loop joins again.
                Log.w(TAG, "join interrupted", e);
            }
        }
    }
}
