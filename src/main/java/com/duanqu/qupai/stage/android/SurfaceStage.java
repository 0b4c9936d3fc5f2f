/*
 * Wraps a native stage object: each public call forwards to a native method, and the native side
 * draws into the SurfaceGlue made here and asks the StageHost for images. Layout is asynchronous.
 * setTimeNano stores the callback, the native side calls notifyLayoutReady when the frame is
 * ready, and a Handler brings that notice back to the creating thread, which must have a Looper.
 * Only one callback is pending at a time.
 */
package com.duanqu.qupai.stage.android;

import android.os.Handler;
import android.os.Message;

import com.duanqu.qupai.graphics.android.SurfaceGlue;
import com.duanqu.qupai.jni.ANativeObject;
import com.duanqu.qupai.jni.CalledByNative;

/**
 * Java side of the native stage that plays a scene onto a surface: the preview of a project. The
 * surface comes from getSurface(), the scene from setContent or setSource, and each setTimeNano
 * lays out the frame at that time. Images that the scene names are asked of the StageHost.
 */
public final class SurfaceStage extends ANativeObject {

    /**
     * Called on the thread that made the stage once the frame asked for is laid out.
     */
    public interface OnLayoutReadyCallback {
        void onLayoutReady(SurfaceStage stage);
    }

    private static final int WHAT_LAYOUT_READY = 1;

    private final SurfaceGlue _Surface = new SurfaceGlue();

    private OnLayoutReadyCallback _LayoutCallback;

    public SurfaceStage(StageHost host) {
        // _initialize runs after the field initialisers, so _Surface and _Handler already exist
        // when native code receives the stage.
        _initialize(host, _Surface);
    }

    public SurfaceGlue getSurface() {
        return _Surface;
    }

    /**
     * The scene JSON; relative paths in it resolve against base_url.
     */
    public void setContent(String content, String base_url) {
        _setContent(content, base_url);
    }

    /**
     * The scene as a file.
     */
    public void setSource(String url) {
        _setSource(url);
    }

    public long getDurationNano() {
        return _getDurationNano();
    }

    public void realize() {
        _realize();
    }

    public void unrealize() {
        _unrealize();
    }

    /**
     * Lays out the frame at the given time. The callback, if not null, runs once when that frame
     * is ready; a later call or cancelLayout replaces it.
     */
    public void setTimeNano(long time_nano, OnLayoutReadyCallback callback) {
        // Removing queued messages first keeps a ready notice already queued for the earlier
        // request from firing the new callback.
        _Handler.removeMessages(WHAT_LAYOUT_READY);
        _LayoutCallback = callback;
        _setTimeNano(time_nano);
    }

    /**
     * Drops the pending callback, so a frame already being laid out reports to nobody.
     */
    public void cancelLayout() {
        _LayoutCallback = null;
        _Handler.removeMessages(WHAT_LAYOUT_READY);
    }

    public void dispose() {
        // The callback is cleared first so no layout notice reaches the caller during teardown.
        // The surface is disposed after the native stage that draws into it.
        cancelLayout();
        _dispose();
        _Surface.dispose();
    }

    /**
     * May come on the native render thread; the callback is run on this stage's thread.
     */
    @CalledByNative
    private void notifyLayoutReady() {
        _Handler.sendEmptyMessage(WHAT_LAYOUT_READY);
    }

    private final Handler.Callback CALLBACK = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_LAYOUT_READY:
                    // The callback is read and cleared before it is called, so each one runs at
                    // most once and may call setTimeNano again from inside.
                    final OnLayoutReadyCallback callback = _LayoutCallback;
                    _LayoutCallback = null;
                    if (callback != null) {
                        callback.onLayoutReady(SurfaceStage.this);
                    }
                    return true;
            }
            // Other message codes are left to the Handler's default handling.
            return false;
        }
    };

    /**
     * Declared after CALLBACK because field initialisers run in order; if the Handler were created
     * earlier it would get a null callback and handle nothing.
     */
    private final Handler _Handler = new Handler(CALLBACK);

    private native void _initialize(StageHost host, SurfaceGlue surface);
    private native void _setContent(String content, String base_url);
    private native void _setSource(String url);
    private native long _getDurationNano();
    private native void _realize();
    private native void _unrealize();
    private native void _setTimeNano(long time_nano);
    private native void _dispose();
}
