/*
 * Gives subclasses one JSON reader that all their calls share, and a readObject that never throws.
 */
package com.duanqu.qupai.faceplusplus;

import android.util.Log;

import com.duanqu.qupai.jackson.JSONSupportImpl;

import java.io.File;

/**
 * Base of the video face detectors (FaceDetectionProject, FaceDetectionSingleton): reads the JSON
 * results they leave beside each clip.
 */
public abstract class AbstractFaceDetectionFactory {

    private static final String TAG = "FaceDetection";

    private final JSONSupportImpl _JSON = new JSONSupportImpl();

    /**
     * A file that cannot be read or parsed is logged and gives null.
     */
    protected <T> T readObject(File file, Class<? extends T> klass) {
        // Catches Throwable, so a missing file, bad JSON and even an Error all end as null;
        // callers must check for null.
        try {
            return _JSON.readValue(file, klass);
        } catch (Throwable e) {
            Log.e(TAG, "failed to read " + file + " as " + klass, e);
            return null;
        }
    }
}
