/*
 * Immutable, serializable record of capture and export settings: camera facing, watermark path and
 * position, beauty settings, capture height, timeline indicator, and movie and thumbnail export
 * options. Values are gathered in Builder, copied once by the constructor and read through
 * getters. The built object has no setters.
 */
package com.duanqu.qupai.engine.session;

import android.hardware.Camera;

import java.io.Serializable;

/**
 * 记录录制信息，包括水印位置等。
 */
public final class VideoSessionCreateInfo implements Serializable {

    /**
     * Corner codes for setWaterMarkPosition. The builder's default of 0 is the right-bottom
     * corner.
     */
    public static final int WATER_MARK_POSITION_RIGHT_BOTTOM = 0;
    public static final int WATER_MARK_POSITION_RIGHT_TOP = 1;

    /**
     * Not final, but only the constructor assigns it.
     */
    private float _CaptureHeight;
    private final int _CameraFacing;
    private final String _WaterMarkPath;
    private final int _WaterMarkPosition;
    private final int _BeautyProgress;
    private final boolean _BeautySkinOn;
    private final MovieExportOptions _MovieExportOptions;
    private final boolean _TimelineTimeIndicator;
    private final ThumbnailExportOptions _ThumbnailExportOptions;

    /**
     * Defaults are the back camera, beauty progress 80, skin smoothing off, timeline indicator off
     * and capture height 0. The watermark path and movie export options are null, and the
     * thumbnail options have a count of 10.
     */
    public static final class Builder {
        String _WaterMarkPath;

        public Builder setWaterMarkPath(String path) {
            _WaterMarkPath = path;
            return this;
        }

        int _WaterMarkPosition;

        public Builder setWaterMarkPosition(int position) {
            _WaterMarkPosition = position;
            return this;
        }

        int _CameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;

        public Builder setCameraFacing(int facing) {
            _CameraFacing = facing;
            return this;
        }

        /**
         * 美白度
         */
        int _BeautyProgress = 80;

        /**
         * Stored without any range check.
         */
        public Builder setBeautyProgress(int progress) {
            _BeautyProgress = progress;
            return this;
        }

        /**
         * 磨皮
         */
        boolean _BeautySkinOn = false;

        public Builder setBeautySkinOn(boolean skinOn) {
            _BeautySkinOn = skinOn;
            return this;
        }

        MovieExportOptions _MovieExportOptions;

        boolean _TimelineTimeIndicator = false;
        /**
         * @param _TimelineTimeIndicator 是否开启多段视频间的时间指示器
         */
        public Builder setTimelineTimeIndicator(boolean _TimelineTimeIndicator) {
            this._TimelineTimeIndicator = _TimelineTimeIndicator;
            return this;
        }

        public Builder setMovieExportOptions(MovieExportOptions exportOptions) {
            _MovieExportOptions = exportOptions;
            return this;
        }

        float _CaptureHeight;

        public Builder setCaptureHeight(float captureHeight){
            this._CaptureHeight = captureHeight;
            return this;
        }

        /**
         * Built once per Builder; setThumbnailExportOptions replaces it.
         */
        ThumbnailExportOptions _ThumbnailExportOptions = new ThumbnailExportOptions.Builder().get();

        public Builder setThumbnailExportOptions(ThumbnailExportOptions options) {
            _ThumbnailExportOptions = options;
            return this;
        }

        public VideoSessionCreateInfo build() {
            return new VideoSessionCreateInfo(this);
        }
    }

    /**
     * Copies each builder value once, so later builder changes do not affect this object. The
     * option objects themselves are shared by reference.
     */
    protected VideoSessionCreateInfo(Builder builder) {
        _WaterMarkPath = builder._WaterMarkPath;
        _WaterMarkPosition = builder._WaterMarkPosition;
        _CameraFacing = builder._CameraFacing;
        _BeautyProgress = builder._BeautyProgress;
        _BeautySkinOn = builder._BeautySkinOn;
        _MovieExportOptions = builder._MovieExportOptions;
        _CaptureHeight = builder._CaptureHeight;
        _TimelineTimeIndicator = builder._TimelineTimeIndicator;
        _ThumbnailExportOptions = builder._ThumbnailExportOptions;
    }

    public float getCaptureHeight(){
        return _CaptureHeight;
    }

    public MovieExportOptions getMovieExportOptions(){
        return _MovieExportOptions;
    }

    public String getWaterMarkPath() {
        return _WaterMarkPath;
    }

    public int getWaterMarkPosition() {
        return _WaterMarkPosition;
    }

    public int getCameraFacing() {
        return _CameraFacing;
    }

    public int getBeautyProgress() {
        return _BeautyProgress;
    }

    public boolean getBeautySkinOn() {
        return _BeautySkinOn;
    }

    public boolean getTimelineTimeIndicator() {
        return _TimelineTimeIndicator;
    }

    /**
     * Fixed at 3.0 for every instance and not taken from the builder.
     */
    public float getCameraZoomLevelMax() {
        return 3.0f;
    }

    public ThumbnailExportOptions getThumbnailExportOptions() {
        return _ThumbnailExportOptions;
    }
}
