/*
 * Single static factory that turns AudioRecord creation failures into a logged null.
 */
package com.duanqu.qupai.media;

import android.media.AudioRecord;
import android.util.Log;

final class AudioUtil {

    private static final String TAG = "AudioUtil";

    private AudioUtil() {}

    /**
     * A ready AudioRecord with these settings, or null if the device can't give one (bad
     * settings, microphone busy or not permitted).
     */
    static AudioRecord getRecorder(int source, int sample_rate, int channel_config, int format, int buffer_size) {
        final AudioRecord recorder;
        try {
            // Bad parameter values throw IllegalArgumentException here.
            recorder = new AudioRecord(source, sample_rate, channel_config, format, buffer_size);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "invalid AudioRecord settings", e);
            return null;
        }
        // Construction can succeed yet leave the recorder uninitialized; it is released so its
        // native resources are not held.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "AudioRecord not initialized");
            recorder.release();
            return null;
        }
        return recorder;
    }
}
