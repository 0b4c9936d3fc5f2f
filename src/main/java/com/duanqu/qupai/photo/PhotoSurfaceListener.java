/*
 * Binds a SurfaceView to a CameraClient. Surface callbacks attach a surface controller and start
 * or stop the preview, and touch events feed a pinch detector and a tap detector. Camera session
 * callbacks drive the optional zoom indicator and focus area mediator, which are set after
 * construction, may stay null, and are checked on every use. Tap focus turns view pixels into 0..1
 * fractions before asking the camera.
 */
package com.duanqu.qupai.photo;

import android.content.SharedPreferences;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.duanqu.qupai.android.camera.AutoFocusCallback;
import com.duanqu.qupai.android.camera.CameraClient;
import com.duanqu.qupai.android.camera.CameraDevice;
import com.duanqu.qupai.android.camera.CameraSurfaceController;
import com.duanqu.qupai.recorder.FocusAreaMediator;

/**
 * The photo preview surface: the camera previews while the surface exists, drawn at the given
 * size. A tap focuses there, a pinch zooms, and the zoom indicator follows the camera.
 */
public class PhotoSurfaceListener implements SurfaceHolder.Callback, View.OnTouchListener,
        CameraClient.Callback, AutoFocusCallback {

    private final SurfaceView mSurfaceView;
    private final CameraClient mCameraClient;
    private final GestureDetector mTapDetector;
    private final ScaleGestureDetector mScaleDetector;

    private CameraSurfaceController mSurfaceController;
    private ZoomIndicator mZoomIndicator;
    private FocusAreaMediator mFocusArea;

    /**
     * Zoom ratio followed through one pinch; the camera takes the nearest step below it.
     */
    private float mZoom;

    /**
     * The preferences are not read here.
     */
    PhotoSurfaceListener(SurfaceView view, int width, int height,
                         CameraClient client, SharedPreferences prefs) {
        mSurfaceView = view;
        mCameraClient = client;
        // Registering as the client's callback here means session events can arrive before
        // setZoomIndicator or setFocusAreaMediator, which is why those fields are null-checked.
        mCameraClient.setCallback(this);

        // The surface buffer is fixed at width by height, independent of the view's size on
        // screen.
        view.getHolder().setFixedSize(width, height);
        view.getHolder().addCallback(this);

        mTapDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                autoFocus(e.getX(), e.getY());
                return true;
            }
        });
        mScaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Each pinch starts from the camera's current zoom, so separate pinches build on
                // each other instead of resetting.
                mZoom = mCameraClient.getZoom();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The ratio is held at 1 or above; e.g. zoom 2 times a pinch factor of 0.4 gives
                // 1, not 0.8.
                mZoom = Math.max(1, mZoom * detector.getScaleFactor());
                mCameraClient.setZoom(mZoom);
                return true;
            }
        });
        view.setOnTouchListener(this);
    }

    public void setZoomIndicator(ZoomIndicator indicator) {
        mZoomIndicator = indicator;
    }

    public void setFocusAreaMediator(FocusAreaMediator focusArea) {
        mFocusArea = focusArea;
    }

    /**
     * x and y in the surface view; the indicator shows only when the camera takes the request.
     */
    private void autoFocus(float x, float y) {
        // Coordinates are divided by the view size; a tap at 540,960 on a 1080 by 1920 view asks
        // for focus at 0.5,0.5.
        if (!mCameraClient.autoFocus(x / mSurfaceView.getWidth(), y / mSurfaceView.getHeight(), this)) {
            return;
        }
        if (mFocusArea != null) {
            mFocusArea.onAutoFocusStart(x, y);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Both detectors see every event, and returning true consumes it, so the view does no
        // other touch handling.
        mScaleDetector.onTouchEvent(event);
        mTapDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceController = mCameraClient.addSurface(holder);
        mSurfaceController.setVisible(true);
        mCameraClient.startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Passes the real surface size to the controller set in surfaceCreated, which
        // SurfaceHolder calls before surfaceChanged.
        mSurfaceController.setResolution(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview is stopped before the surface is removed from the client, the reverse of the
        // order in surfaceCreated.
        mCameraClient.stopPreview();
        mCameraClient.removeSurface(holder);
        mSurfaceController = null;
    }

    @Override
    public void onDeviceAttach(CameraClient client) {
    }

    @Override
    public void onDeviceDetach(CameraClient client) {
    }

    /**
     * A new session starts unzoomed and focuses on the centre.
     */
    @Override
    public void onSessionAttach(CameraClient client) {
        if (mZoomIndicator != null) {
            mZoomIndicator.setZoom(client.getZoom());
        }
        autoFocus(mSurfaceView.getWidth() / 2f, mSurfaceView.getHeight() / 2f);
    }

    @Override
    public void onSessionDetach(CameraClient client) {
        if (mFocusArea != null) {
            // A detached session drops any focus indicator still waiting for a result.
            mFocusArea.cancel();
        }
    }

    @Override
    public void onCaptureUpdate(CameraClient client) {
        if (mZoomIndicator != null) {
            mZoomIndicator.setZoom(client.getZoom());
        }
    }

    @Override
    public void onAutoFocus(boolean success, CameraDevice camera) {
        if (mFocusArea != null) {
            mFocusArea.onAutoFocus(success);
        }
    }

    @Override
    public void onAutoFocusMoving(boolean start, CameraDevice camera) {
    }
}
