/*
 * Connects an Android SurfaceHolder to a native object, which _initialize creates when the glue is
 * constructed. Each holder callback is forwarded to a native method only while initCheck passes:
 * surface creation and destruction hand over or clear the Surface, size changes pass the new width
 * and height, and redraw requests are passed on as a draw request.
 */
package com.duanqu.qupai.graphics.android;

import android.view.Surface;
import android.view.SurfaceHolder;

import com.duanqu.qupai.jni.ANativeObject;

public final class SurfaceGlue extends ANativeObject implements SurfaceHolder.Callback2
{
    public SurfaceGlue() {
        this._initialize();
    }

    /**
     * The surface is cleared before _dispose so the native side lets go of it while the native
     * object still exists; the reverse order would call _setSurface after disposal.
     */
    public void dispose() {
        this._setSurface(null);
        this._dispose();
    }

    public void surfaceChanged(SurfaceHolder holder_, int format_, int width_, int height_) {
        if(!this.initCheck()) return;

        this._notifySizeChange(width_, height_);
    }

    public void surfaceCreated(SurfaceHolder holder_) {
        if(!this.initCheck()) return;

        this._setSurface(holder_.getSurface());
    }

    public void surfaceDestroyed(SurfaceHolder holder_) {
        if(!this.initCheck()) return;

        this._setSurface(null);
    }

    public void surfaceRedrawNeeded(SurfaceHolder holder_) {
        if(!this.initCheck()) return;

        this._notifyDrawRequest();
    }

    /**
     * Static, so it needs no glue instance and can be used on any Surface.
     */
    public static void setBuffersGeometry(Surface surface_, int w_, int h_, int fmt_) {
        SurfaceGlue._setBuffersGeometry(surface_, w_, h_, fmt_);
    }

    private native void _initialize();

    private native void _setSurface(Surface surface_);

    private native void _notifySizeChange(int w_, int h_);

    private native void _notifyDrawRequest();

    private native void _dispose();

    private static native void _setBuffersGeometry(Surface surface_, int w_, int h_, int fmt_);
}
