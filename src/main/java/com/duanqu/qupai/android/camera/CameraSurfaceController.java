/*
 * Holds per-surface drawing settings that app threads set and the render thread reads on each
 * frame: visibility, output size, mirroring, flags and a callback run after drawing. The plain
 * settings are volatile, so a write on one thread is seen by the next read on another without
 * locking. Flags change through read-modify-write and are therefore guarded by the object's
 * monitor instead.
 */
package com.duanqu.qupai.android.camera;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

/**
 * One output surface of a camera client: while visible, every camera frame is drawn on it by the
 * client's renderer, at its resolution. Its setters may be called from any thread.
 */
public class CameraSurfaceController {

    public interface Callback {
        /**
         * Called on the render thread after a frame has been drawn on the surface.
         */
        void onSurfaceRendered();
    }

    /** Flag: each frame gets the camera frame's timestamp as its presentation time. */
    static final int FLAG_TIMESTAMP = 1;

    /** Display method bit: the frame is drawn mirrored left to right. */
    static final int DISPLAY_METHOD_MIRROR = 0x80;

    /** A Surface or a SurfaceHolder. */
    final Object _Surface;

    /** Owned by the render thread. */
    EGLSurface _EGLSurface = EGL14.EGL_NO_SURFACE;

    private volatile Callback _Callback;
    private volatile boolean _Visible;
    private volatile int _Width;
    private volatile int _Height;
    private volatile int _DisplayMethod;
    /**
     * Not volatile, because addFlag, removeFlag and getFlags all synchronize on this object, which
     * both orders and publishes the value; without that lock, two concurrent addFlag calls could
     * each read the old value and one bit would be lost.
     */
    private int _Flags;

    CameraSurfaceController(Object surface) {
        _Surface = surface;
    }

    public void setCallback(Callback callback) {
        _Callback = callback;
    }

    Callback getCallback() {
        return _Callback;
    }

    public void setVisible(boolean visible) {
        _Visible = visible;
    }

    boolean isVisible() {
        return _Visible;
    }

    public void setResolution(int width, int height) {
        _Width = width;
        _Height = height;
    }

    int getWidth() {
        return _Width;
    }

    int getHeight() {
        return _Height;
    }

    public void setDisplayMethod(int method) {
        _DisplayMethod = method;
    }

    boolean isMirrored() {
        // Tests only the mirror bit and ignores any other bits of the method: 0x81 gives true,
        // 0x01 gives false.
        return (_DisplayMethod & DISPLAY_METHOD_MIRROR) != 0;
    }

    public synchronized void addFlag(int flag) {
        _Flags |= flag;
    }

    public synchronized void removeFlag(int flag) {
        _Flags &= ~flag;
    }

    public synchronized int getFlags() {
        return _Flags;
    }
}
