/*
 * Saves bitmaps to files with Bitmap.compress, optionally after scaling to a target size; failures
 * are logged and reported as false rather than thrown.
 */
package com.duanqu.qupai.utils;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapUtil {

    private static final String TAG = "BitmapUtil";

    private BitmapUtil() {}

    /**
     * Writes the bitmap to path in the given format; false if the file can't be written.
     */
    public static boolean writeBitmap(String path, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // compress returns false when the bitmap could not be encoded, and that result is
            // passed straight back.
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            Log.e(TAG, "failed to write " + path, e);
            return false;
        } finally {
            // Closing happens on every path; a failing close is logged but does not change the
            // returned result.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "failed to close " + path, e);
                }
            }
        }
    }

    /**
     * Writes the bitmap scaled to w by h.
     */
    public static boolean writeBitmap(String path, Bitmap bitmap, int w, int h,
                                      Bitmap.CompressFormat format, int quality) {
        // When the size already matches, no copy is made.
        if (bitmap.getWidth() == w && bitmap.getHeight() == h) {
            return writeBitmap(path, bitmap, format, quality);
        }
        final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
        final boolean succ = writeBitmap(path, scaled, format, quality);
        // Only the scaled copy is recycled; the caller's bitmap is left intact even if the scaler
        // handed back the same object.
        if (scaled != bitmap) {
            scaled.recycle();
        }
        return succ;
    }
}
