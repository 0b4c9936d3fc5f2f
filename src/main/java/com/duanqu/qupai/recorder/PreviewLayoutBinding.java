/*
 * Passes every touch on the preview to both a tap detector and a pinch detector. A tap goes to the
 * auto-focus control in preview coordinates. A pinch scales the camera client's zoom, clamped
 * between 1 and the session's maximum.
 */
package com.duanqu.qupai.recorder;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Touches on the camera preview: a tap focuses there, a pinch zooms up to the session's zoom
 * limit.
 */
public class PreviewLayoutBinding implements View.OnTouchListener {

    private final RecorderBinding _Binding;
    private final float _ZoomMax;
    private final GestureDetector _TapDetector;
    private final ScaleGestureDetector _ScaleDetector;

    private AutoFocusControl _AutoFocusControl;

    /**
     * Zoom ratio followed through one pinch; the camera takes the nearest step below it.
     */
    private float _Zoom;

    public PreviewLayoutBinding(RecorderBinding binding, View preview) {
        _Binding = binding;
        // The maximum is read once here, so the session and its create info must already exist
        // when the binding is built.
        _ZoomMax = binding.getSession().getCreateInfo().getCameraZoomLevelMax();

        _TapDetector = new GestureDetector(preview.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Taps that arrive before setAutoFocusControl is called are ignored.
                if (_AutoFocusControl != null) {
                    _AutoFocusControl.autoFocus(e.getX(), e.getY());
                }
                return true;
            }
        });

        _ScaleDetector = new ScaleGestureDetector(preview.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Starting from the camera's current zoom keeps a new pinch from jumping back to
                // where the last one ended.
                _Zoom = _Binding.getCameraClient().getZoom();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // With a maximum of 4 and a zoom of 2, a factor of 1.5 gives 3. A factor of 0.3
                // gives 0.6, which is raised to 1.
                _Zoom = Math.max(1, Math.min(_ZoomMax, _Zoom * detector.getScaleFactor()));
                _Binding.getCameraClient().setZoom(_Zoom);
                return true;
            }
        });

        preview.setOnTouchListener(this);
    }

    public void setAutoFocusControl(AutoFocusControl control) {
        _AutoFocusControl = control;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        _ScaleDetector.onTouchEvent(event);
        _TapDetector.onTouchEvent(event);
        // Consuming every event keeps the rest of the gesture coming to this listener.
        return true;
    }
}
