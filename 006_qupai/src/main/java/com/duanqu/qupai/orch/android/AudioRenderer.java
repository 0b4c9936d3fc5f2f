/*
 * Java handle to a native audio renderer: the constructor creates the native state, and each
 * setter forwards one value to it. setActive switches between the executing and unrealized states
 * and never requests the realized state. dispose releases the native side.
 */
package com.duanqu.qupai.orch.android;

import com.duanqu.qupai.jni.ANativeObject;

import javax.annotation.Nonnull;

public final class AudioRenderer extends ANativeObject {

    /* native audio renderer state. */
    public static final int
            STATE_UNREALIZED = 1,
            STATE_REALIZED = 2,
            STATE_EXECUTING = 3;

    public AudioRenderer() {
        _initialize();
    }

    public void setSource(@Nonnull String url) {
        _setSource(url);
    }

    public void setActive(boolean value) {
        // True maps to STATE_EXECUTING (3) and false to STATE_UNREALIZED (1).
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

    private native void _setSource(String url);

    private native void _setState(int state);

    private native void _setTime(float time);

    private native void _setWeight(float weight);

    private native void _dispose();

}
