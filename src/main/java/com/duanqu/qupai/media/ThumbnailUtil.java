/*
 * Reads one frame, turns it and saves it, logging and returning false at any step that fails.
 */
package com.duanqu.qupai.media;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.duanqu.qupai.utils.BitmapUtil;

public final class ThumbnailUtil {

    private static final String TAG = "ThumbnailUtil";

    private ThumbnailUtil() {}

    /**
     * Writes the video's first key frame, turned by its display matrix, as a JPEG to
     * output_path; false if no frame could be read or the file not written.
     */
    public static boolean createVideoThumbnail(String video_path, Matrix display_matrix, String output_path) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        final Bitmap frame;
        try {
            retriever.setDataSource(video_path);
            // Time 0 with OPTION_CLOSEST_SYNC picks the sync frame closest to the start.
            frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (RuntimeException e) {
            Log.e(TAG, "failed to read a frame of " + video_path, e);
            return false;
        } finally {
            // Released in finally, so it runs whether or not a frame was read; a failing release
            // is only logged.
            try {
                retriever.release();
            } catch (Exception e) {
                Log.e(TAG, "failed to release retriever", e);
            }
        }
        // getFrameAtTime can return null without throwing.
        if (frame == null) {
            return false;
        }

        // createBitmap applies the matrix's rotation and scale and drops its translation
        final Bitmap shown = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), display_matrix, true);
        final boolean succ = BitmapUtil.writeBitmap(output_path, shown, Bitmap.CompressFormat.JPEG, 90);
        // createBitmap can return the source itself, for example with an identity matrix, so
        // recycling both unconditionally would recycle one bitmap twice.
        if (shown != frame) {
            shown.recycle();
        }
        frame.recycle();
        return succ;
    }
}
