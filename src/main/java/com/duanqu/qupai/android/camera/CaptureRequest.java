/*
 * Holds the settings for one camera capture (target session, stabilization, exposure compensation,
 * zoom and EGL surface lists) and can be copied with clone.
 */
package com.duanqu.qupai.android.camera;

import com.duanqu.qupai.android.camera.mediacodec.opengl.QpEgl11Surface;

import java.util.ArrayList;

public class CaptureRequest implements Cloneable {

    /**
     * Result of a camera request such as a flash mode change or a picture: 1 on success.
     */
    public interface OnCaptureRequestResultListener {
        void onCaptureResult(int result);
    }

    public CameraCaptureSession target;
    public boolean videoStabilization = true;

    public int exposureCompensation;
    public int zoom;

    public  ArrayList<QpEgl11Surface> mQpEglSurfaceList = new ArrayList<QpEgl11Surface>();
    public  ArrayList<QpEgl11Surface> mQpEglSurfaceListRemoving=new ArrayList<QpEgl11Surface>();

    @Override
    public CaptureRequest clone() {
        try {
            // Object.clone copies shallowly, so a clone shares both surface lists and the target
            // with the original.
            return (CaptureRequest) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
