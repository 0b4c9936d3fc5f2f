/*
 * Snapshots one camera's facing, sensor orientation, supported sizes and optional features from
 * Camera.CameraInfo and Camera.Parameters in the constructor. Nothing is queried afterwards, so a
 * later change to the parameters is not seen. CameraClient reads this snapshot to work out the
 * display orientation, preview and picture sizes and zoom steps, and whether a focus request may
 * be made.
 */
package com.duanqu.qupai.android.camera;

import android.hardware.Camera;

import java.util.List;

/**
 * What one camera can do, read once when it is opened.
 */
public class CameraCharacteristics {

    private final int _Facing;
    private final int _Orientation;

    private final List<Camera.Size> _PreviewSizes;
    private final List<Camera.Size> _PictureSizes;

    private final boolean _ZoomSupported;
    private final List<Integer> _ZoomRatios;

    private final boolean _ExposureCompensationSupported;
    private final boolean _VideoStabilizationSupported;
    private final boolean _AutoFocusSupported;

    /**
     * info and params must describe the same camera; all fields are final.
     */
    public CameraCharacteristics(Camera.CameraInfo info, Camera.Parameters params) {
        _Facing = info.facing;
        _Orientation = info.orientation;

        _PreviewSizes = params.getSupportedPreviewSizes();
        _PictureSizes = params.getSupportedPictureSizes();

        _ZoomSupported = params.isZoomSupported();
        // Left null without zoom, so getZoomRatios must be guarded by isZoomSupported, as
        // CameraClient's getZoom and setZoom do.
        _ZoomRatios = _ZoomSupported ? params.getZoomRatios() : null;

        // Both ends are 0 when the camera has no exposure compensation.
        _ExposureCompensationSupported = params.getMinExposureCompensation() != 0
                || params.getMaxExposureCompensation() != 0;
        _VideoStabilizationSupported = params.isVideoStabilizationSupported();

        final List<String> focus_modes = params.getSupportedFocusModes();
        // Only FOCUS_MODE_AUTO counts: a camera that lists only continuous or fixed modes, or no
        // modes at all, reports false, and CameraClient.autoFocus then returns false.
        _AutoFocusSupported = focus_modes != null && focus_modes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    /** Camera.CameraInfo.CAMERA_FACING_BACK or CAMERA_FACING_FRONT. */
    public int getFacing() {
        return _Facing;
    }

    /** Clockwise degrees the sensor image turns to stand upright in the display's natural orientation. */
    public int getOrientation() {
        return _Orientation;
    }

    /** May be null. */
    public List<Camera.Size> getSupportedPreviewSizes() {
        return _PreviewSizes;
    }

    /** May be null. */
    public List<Camera.Size> getSupportedPictureSizes() {
        return _PictureSizes;
    }

    public boolean isZoomSupported() {
        return _ZoomSupported;
    }

    /**
     * Ratio of each zoom value in hundredths, ascending from 100; null without zoom.
     */
    public List<Integer> getZoomRatios() {
        return _ZoomRatios;
    }

    public boolean isExposureCompensationSupported() {
        return _ExposureCompensationSupported;
    }

    public boolean isVideoStabilizationSupported() {
        return _VideoStabilizationSupported;
    }

    public boolean isAutoFocusSupported() {
        return _AutoFocusSupported;
    }
}
