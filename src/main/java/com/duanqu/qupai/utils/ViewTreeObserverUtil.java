/*
 * Removes a global-layout listener with the method name that matches the running API level. It
 * takes either a ViewTreeObserver or the View that owns one.
 */
package com.duanqu.qupai.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

public class ViewTreeObserverUtil {

    @TargetApi(16)
    public static void removeOnGlobalLayoutListener(ViewTreeObserver view_tree_observer, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Below API 16 only the older, misspelled removal method exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            view_tree_observer.removeGlobalOnLayoutListener(listener);
        } else {
            view_tree_observer.removeOnGlobalLayoutListener(listener);
        }
    }

    public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Uses the view's current observer, which must be the one the listener was added to for
        // the removal to take effect.
        removeOnGlobalLayoutListener(view.getViewTreeObserver(), listener);
    }

} // class ViewTreeObserverUtil
