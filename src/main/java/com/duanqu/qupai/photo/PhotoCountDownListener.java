/*
 * Uses the button's activated state as the only record of whether the timer runs, flipping it on
 * each click and then calling the matching start or stop callback.
 */
package com.duanqu.qupai.photo;

import android.view.View;

/**
 * The self-timer button: a click starts the timer, a click while it runs stops it. The button is
 * activated while the timer runs.
 */
public class PhotoCountDownListener implements View.OnClickListener {

    interface OnTimerListener {

        void onTimerStart();

        void onTimerStop();
    }

    private final View mButton;
    private final OnTimerListener mListener;

    PhotoCountDownListener(View button, OnTimerListener listener) {
        mButton = button;
        mListener = listener;
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        final boolean start = !mButton.isActivated();
        // The flag is set before the callback, so a listener that reads isActivated sees the new
        // state.
        mButton.setActivated(start);
        if (start) {
            mListener.onTimerStart();
        } else {
            mListener.onTimerStop();
        }
    }
}
