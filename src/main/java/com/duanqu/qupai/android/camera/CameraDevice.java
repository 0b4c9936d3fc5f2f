/*
 * The camera contract: a device reports its lifecycle through StateCallback, gives its
 * characteristics, builds capture sessions from outputs and a SessionRequest, and answers one-shot
 * flash and picture requests through a result listener, while close ends both the session and the
 * device.
 */
package com.duanqu.qupai.android.camera;

/**
 * An opened camera. All operations run on the camera's own thread; results and state changes come
 * back on the thread that created the device.
 */
public interface CameraDevice {

    interface StateCallback {

        void onOpened(CameraDevice device);

        void onClosed(CameraDevice device);

        void onError(CameraDevice device, int error);
    }

    /**
     * May be null until onOpened, since DefaultDevice sets it only when opening succeeds.
     */
    CameraCharacteristics getCharacteristics();

    /**
     * outputs may hold a SurfaceTexture for the preview image and must hold a PreviewQueue for the
     * preview frames. Creating a session closes the one before it.
     */
    void createCaptureSession(Object[] outputs, SessionRequest request, CameraCaptureSession.StateCallback callback);

    /**
     * Reports 1 when the camera took the mode, any other value when it did not.
     */
    void setFlashMode(String mode, CaptureRequest.OnCaptureRequestResultListener listener);

    /**
     * Writes the JPEG picture to file and reports 1, or reports another value on failure.
     */
    void takePicture(String file, CaptureRequest.OnCaptureRequestResultListener listener);

    /**
     * Closes the current session and releases the camera.
     */
    void close();
}
