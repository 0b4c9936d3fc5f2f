/*
 * Static hooks an activity calls from its own lifecycle methods to keep its window in sticky
 * immersive mode; only the focus hook does anything.
 */
package com.duanqu.qupai.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * Full-screen ("sticky immersive") mode for the SDK's activities: system bars stay hidden and
 * come back only for a moment on a swipe from the edge.
 */
public final class ImmersiveSupport {

    /**
     * Hides both the navigation bar and the status bar. The sticky flag makes a swipe show them
     * only briefly and translucent, without clearing these flags.
     */
    private static final int FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private ImmersiveSupport() {}

    public static void attachBaseContext(Activity activity, Context newBase) {
        // The activity's window is made after attachBaseContext, so there is nothing to set
        // yet: the mode is entered when the window first gets focus.
    }

    /**
     * Hides the system bars again each time the window gets focus (they come back when a dialog
     * or another window had it).
     */
    public static void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        if (hasFocus) {
            // The flags are set on the decor view, since that view carries the window's system UI
            // visibility.
            activity.getWindow().getDecorView().setSystemUiVisibility(FLAGS);
        }
    }
}
