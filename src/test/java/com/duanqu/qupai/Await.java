/*
 * Polls a condition every 10 ms for up to 20 seconds. Each round idles the main looper so that
 * posted callbacks can run and make the condition true.
 */
package com.duanqu.qupai;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Waits for the services' background tasks, running what they post to the main looper meanwhile.
 */
public final class Await {

    public static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
