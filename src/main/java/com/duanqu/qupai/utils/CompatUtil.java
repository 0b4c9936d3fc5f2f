/*
 * Wraps platform calls whose availability depends on the API level, choosing a newer method or a
 * fixed fallback by SDK_INT. It also holds two small helpers: fetching the accessibility service
 * and classifying confirm keys.
 */
package com.duanqu.qupai.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.view.KeyEvent;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

public class CompatUtil {

    @TargetApi(16)
    static public void removeOnGlobalLayoutListener(ViewTreeObserver view_tree_observer, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view_tree_observer.removeOnGlobalLayoutListener(listener);
        }
        else {
            view_tree_observer.removeGlobalOnLayoutListener(listener);
        }
    }

    static public AccessibilityManager getAccessibilityManager(Context context) {
        return (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    /**
     * Only DPAD_CENTER and ENTER count as confirm keys; every other code gives false.
     */
    static public final boolean isConfirmKey(int key_code) {
        switch (key_code) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return true;
        }
        return false;
    }

    @TargetApi(17)
    static public boolean hasRtlSupport(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ApplicationInfo appInfo = context.getApplicationInfo();
            return (appInfo.flags & ApplicationInfo.FLAG_SUPPORTS_RTL) > 0;
        } else {
            return false;
        }
    }

    @TargetApi(16)
    public static void generateSpacingmultAndSpacingadd(float[] out, TextView textview) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            out[0] = textview.getLineSpacingMultiplier();
            out[1] = textview.getLineSpacingExtra();
        } else {
            out[0] = 1.f;
            out[1] = 0.f;
        }
    }

} // class CompatUtil
