/*
 * A Java handle to a native audio renderer. The constructor creates the native state, each setter
 * passes its value straight to a native method, and dispose releases that state. setActive(true)
 * requests STATE_EXECUTING and setActive(false) requests STATE_UNREALIZED; nothing here asks for
 * STATE_REALIZED.
 */
package com.duanqu.qupai.orch.android;

import com.duanqu.qupai.jni.ANativeObject;

import javax.annotation.Nonnull;

public final class AudioRenderer extends ANativeObject {

    public static final int STATE_UNREALIZED = 1;

    public static final int STATE_REALIZED   = 2;


    public static final int STATE_EXECUTING  = 3;

    public AudioRenderer() {

        _initialize();
    }

    public void setSource(@Nonnull final String url) {
        _setSource(url);
    }

    public void setContent(@Nonnull final String content) {
        _setContent(content);
    }

    public void setActive(boolean value) {
        _setState(value ? STATE_EXECUTING : STATE_UNREALIZED);
    }

    public void setTime(float time) {
        _setTime(time);
    }

    public void setWeight(float weight) {
        _setWeight(weight);
    }

    public void dispose() {
        _dispose();
    }

    private native void _initialize();

    private native void _setSource(final String url);

    private native void _setContent(final String content);

    private native void _setState(final int state);

    private native void _setTime(final float time);

    private native void _setWeight(final float weight);

    private native void _dispose();
}
