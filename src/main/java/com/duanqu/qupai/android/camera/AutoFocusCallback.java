/*
 * Receives the outcome of a focus run, and the start and stop of focus movement, for a camera
 * device.
 */
package com.duanqu.qupai.android.camera;

/**
 * Results of an auto-focus run started on a capture session.
 */
public interface AutoFocusCallback {

    void onAutoFocus(boolean success, CameraDevice camera);

    void onAutoFocusMoving(boolean start, CameraDevice camera);
}
