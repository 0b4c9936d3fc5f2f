package com.duanqu.qupai.engine.session;

import android.hardware.Camera;

/**
 * Settings for a live upstream session. Camera facing and maximum zoom are fixed and cannot be
 * changed.
 */
public class LiveSessionCreateInfo {

    private int mDisplayWidth = 720;
    private int mDisplayHeight = 720;
    /**
     * Default bit rate is 1,000,000 bps, i.e. 1 Mbps.
     */
    private int mBitRate = 1000 * 1000;
    /**
     * Seconds between key frames, one per second by default.
     */
    private int mIFrameInterval = 1;

    /**
     * @param display_width live up stream video size , orientation ratio
     */
    public LiveSessionCreateInfo(int display_width,int display_height) {
        mDisplayWidth = display_width;
        mDisplayHeight = display_height;
    }

    /**
     * @return 直播流width
     */
    public int getDisplayWidth() {
        return mDisplayWidth;
    }

    /**
     * @return 直播流height
     */
    public int getDisplayHeight() {
        return mDisplayHeight;
    }


    private final int mCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    public int getCameraFacing() {
        return mCameraFacing;
    }

    private final float mMaxZoomLevel = 3.0f;
    public float getCameraZoomLevelMax() {
        return mMaxZoomLevel;
    }

    /**
     * 视频流的码率 单位：bps
     * @return bit-rate
     */
    public int getBitRate() {
        return mBitRate;
    }

    /**
     * 视频流的码率 单位：bps
     * @param bitRate bit-rate
     * @return LiveSessionCreateInfo
     */
    public LiveSessionCreateInfo setBitRate(int bitRate) {
        this.mBitRate = bitRate;
        return this;
    }

    /**Tip:Default value is 1
     * GOP
     * @param iframe_interval : 为几秒产生一个 I 帧(关键帧)
     */
    public LiveSessionCreateInfo setIFrameInterval(int iframe_interval) {
        mIFrameInterval = iframe_interval;
        return this;
    }

    public int getIFrameInterval() {
        return mIFrameInterval;
    }


}
