/*
 * A plain mutable holder that DefaultDevice.configure reads to fill Camera.Parameters; it has no
 * picture format because configure always sets JPEG.
 */
package com.duanqu.qupai.android.camera;

/**
 * Settings a capture session is configured with. They hold for the whole session.
 */
public class SessionRequest {

    public int previewWidth;
    public int previewHeight;
    /** An ImageFormat constant; NV21 for the preview frames the recorder writes. */
    public int previewFormat;

    /**
     * Size of the JPEG that takePicture writes.
     */
    public int picture_width;
    public int picture_height;

    /** The value for Camera.setDisplayOrientation: degrees, compensated for the front camera's mirror. */
    public int displayOrientation;

    /** Applied when the camera supports it; null keeps the camera's mode. */
    public String flashMode;
}
