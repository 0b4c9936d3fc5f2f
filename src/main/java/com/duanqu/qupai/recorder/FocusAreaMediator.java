/*
 * Keeps one indicator view and one hide task. Each auto-focus start cancels the pending hide and
 * re-centres the view, each result schedules the hide again, and cancel hides the view at once.
 */
package com.duanqu.qupai.recorder;

import android.view.View;

/**
 * Shows the focus indicator where an auto-focus run starts, marks it activated when the run
 * succeeds and hides it shortly after the result.
 */
public class FocusAreaMediator {

    private final View _View;

    private final Runnable _Hide = new Runnable() {
        @Override
        public void run() {
            _View.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * The indicator stays laid out while hidden, so its size is known when it is centred.
     */
    public FocusAreaMediator(View view) {
        _View = view;
        _View.setVisibility(View.INVISIBLE);
    }

    /**
     * x and y are in the coordinates of the indicator's parent.
     */
    public void onAutoFocusStart(float x, float y) {
        // Without this, a hide still queued from the last run would blank the new indicator.
        _View.removeCallbacks(_Hide);
        // Centres the view on the touch point: a 120-pixel-wide view tapped at x 300 moves to x
        // 240.
        _View.setX(x - _View.getWidth() / 2f);
        _View.setY(y - _View.getHeight() / 2f);
        _View.setActivated(false);
        _View.setVisibility(View.VISIBLE);
    }

    public void onAutoFocus(boolean success) {
        _View.setActivated(success);
        _View.removeCallbacks(_Hide);
        // Hides the indicator after the platform's long animation time.
        _View.postDelayed(_Hide, _View.getResources().getInteger(android.R.integer.config_longAnimTime));
    }

    public void cancel() {
        _View.removeCallbacks(_Hide);
        _View.setVisibility(View.INVISIBLE);
    }
}
