/*
 * Static view helpers, grouped around one shared two-int scratch array for positions. The setters
 * fill that array and getX and getY read it back, so each read reflects the most recent setter
 * call. There are also helpers for z-order, natural device orientation and action-bar backgrounds
 * that differ before and after KITKAT.
 */
package com.duanqu.qupai.utils;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

public class ViewUtil {

    /**
     * Shared by every caller with no locking, so use it from one thread and read getX/getY before
     * another setter overwrites it.
     */
    private static final int[] TEMP_INT2 = new int[2];
    private static final int INDEX_X = 0;
    private static final int INDEX_Y = 1;

    /**
     * Example: parent at (100, 200) in the window and child at (130, 250) leave (30, 50) for
     * getX/getY.
     */
    public static void setRelativeLocation(View child, View parent) {
        parent.getLocationInWindow(TEMP_INT2);
        int x = TEMP_INT2[INDEX_X];
        int y = TEMP_INT2[INDEX_Y];

        // The parent's coordinates are copied out first because this call overwrites the same
        // array.
        child.getLocationInWindow(TEMP_INT2);
        TEMP_INT2[INDEX_X] -= x;
        TEMP_INT2[INDEX_Y] -= y;
    }

    public static int getX() {
        return TEMP_INT2[INDEX_X];
    }

    public static int getY() {
        return TEMP_INT2[INDEX_Y];
    }

    public static void setLocationInWindow(View view) {
        view.getLocationInWindow(TEMP_INT2);
    }

    public static void setLocationOnScreen(View view) {
        view.getLocationOnScreen(TEMP_INT2);
    }

    public static void bringToFront(View view) {
        //noinspection ConstantConditions
        view.getParent().bringChildToFront(view);

        // Before KITKAT the new order needs an explicit relayout and redraw to show up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return;
        }
        //noinspection ConstantConditions
        view.getParent().requestLayout();
        view.invalidate();
    }

    // Android View Natural Orientation
    public static int getNaturalOrientation(Context context) {
        Configuration config = context.getResources().getConfiguration();
        final int rOrientation = config.orientation;
        if (rOrientation == Configuration.ORIENTATION_UNDEFINED) {
            return rOrientation;
        }

        WindowManager wman = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        int rotation = wman.getDefaultDisplay().getRotation();
        boolean rOrientationIsLandscape = rOrientation == Configuration.ORIENTATION_LANDSCAPE;
        switch (rotation) {
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                // At a quarter turn the width and height are swapped, so the natural orientation
                // is the opposite of the current one.
                rOrientationIsLandscape = !rOrientationIsLandscape;
                break;
        }

        return rOrientationIsLandscape ? Configuration.ORIENTATION_LANDSCAPE
                : Configuration.ORIENTATION_PORTRAIT;
    }

     /*
      * Works around older releases resetting the background drawable to full
      * opacity: resetting the title forces the action bar to be redrawn.
      */
     @SuppressWarnings("deprecation")
     public static void setBackgroundDrawable(ActionBar ab, Drawable bg) {
         ab.setBackgroundDrawable(bg);
         // From KITKAT on the drawable is shown without help, so the title round-trip is skipped.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) return;

         // The title is saved first so that clearing it and setting it back leaves the visible
         // text unchanged.
         final CharSequence title = ab.getTitle();
         ab.setTitle(null);
         ab.setTitle(title);
     }

} // class ViewUtil
