/*
 * Session on an open camera device: it reports its configuration through StateCallback, then takes
 * capture requests, focus callbacks and focus areas until it is closed.
 */
package com.duanqu.qupai.android.camera;

import android.graphics.Rect;

/**
 * A configured preview of an open camera device.
 */
public interface CameraCaptureSession {

    /**
     * CameraClient drops these results when they come for a device it has already replaced.
     */
    interface StateCallback {

        void onConfigured(CameraCaptureSession session);

        void onConfigureFailed(CameraCaptureSession session);
    }

    void setAutoFocusCallback(AutoFocusCallback callback);

    /**
     * Zoom, exposure and stabilization of the request are applied on the camera's thread.
     */
    void setCaptureRequest(CaptureRequest request);

    /**
     * @param rect focus area in camera driver coordinates, -1000 to 1000 on each axis
     */
    void autoFocus(Rect rect);

    void close();
}
