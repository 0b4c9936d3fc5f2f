/*
 * Turns the default display's rotation constant into degrees.
 */
package com.duanqu.qupai.utils;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

public final class DisplayUtil {

    private DisplayUtil() {}

    /**
     * Rotation of the default display in degrees: 0, 90, 180 or 270.
     */
    public static int getDisplayRotation(Context context) {
        // Any Context can supply the window service that gives the default display.
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                // ROTATION_0, and any other value, maps to 0.
                return 0;
        }
    }
}
