/*
 * Owns the beauty skin on/off state and degree. Clicks and camera switches both go through
 * enableBeautySkin, which updates the renderer, the button's activated state and every registered
 * listener in turn. The degree is kept here and forwarded to the renderer.
 */
package com.duanqu.qupai.photo;

import android.view.View;

import com.duanqu.qupai.beautyskin.BeautySkin;
import com.duanqu.qupai.render.BeautyRenderer;

import java.util.ArrayList;

/**
 * The beauty skin button: turns the renderer's beauty skin on and off and tells the listeners.
 * After a camera switch it follows the camera, as on the recorder page: on for the front camera,
 * off for the back one, unless it was turned on by hand.
 */
public class PhotoBeautySkinListener implements View.OnClickListener, BeautySkin,
        PhotoSwitchCameraListener.OnCameraSwitchListener {

    interface OnBeautyEnabledListener {
        void onBeautyEnabled(boolean enabled);
    }

    private final View mButton;
    private final BeautyRenderer mRenderer;
    private final ArrayList<OnBeautyEnabledListener> mListeners = new ArrayList<OnBeautyEnabledListener>();

    private boolean mEnabled;
    /**
     * True when beauty skin was turned on by a camera switch rather than by hand.
     */
    private boolean mFollowsCamera;
    /**
     * Starts at the renderer's own starting degree.
     */
    private int mDegree = 80;

    PhotoBeautySkinListener(View button, BeautyRenderer renderer) {
        mButton = button;
        mRenderer = renderer;
        button.setOnClickListener(this);
    }

    public void addOnBeautyEnabledListener(OnBeautyEnabledListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void onClick(View v) {
        // A click hands control to the user, so later camera switches leave the state alone while
        // it is on.
        mFollowsCamera = false;
        enableBeautySkin(!mEnabled);
    }

    @Override
    public void onCameraSwitch(boolean isFrontCamera) {
        // A state turned on by hand survives switches; a state turned off by hand, or turned on by
        // a switch, follows the camera. E.g. on by hand then a switch to the back camera stays on;
        // off by hand then a switch to the front camera turns on.
        if (mEnabled && !mFollowsCamera) {
            return;
        }
        mFollowsCamera = isFrontCamera;
        enableBeautySkin(isFrontCamera);
    }

    @Override
    public void enableBeautySkin(boolean enable) {
        mEnabled = enable;
        mRenderer.setBeautyOn(enable);
        mButton.setActivated(enable);
        // Listeners are called synchronously in registration order, even when the value has not
        // changed.
        for (OnBeautyEnabledListener l : mListeners) {
            l.onBeautyEnabled(enable);
        }
    }

    @Override
    public boolean isBeautySkinEnabled() {
        return mEnabled;
    }

    @Override
    public void setBeautySkinDegree(int degree) {
        mDegree = degree;
        mRenderer.updateProgress(degree);
    }

    @Override
    public int getBeautySkinDegree() {
        return mDegree;
    }
}
