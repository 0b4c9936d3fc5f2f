/*
 * Holds one RecorderTask's stream statistics. The task's native-called setStatisticData writes all
 * fields together, and the LiveStreamStatus getters return them. Each setter only stores its
 * value. getTimeStamp is not an override, so it is reachable only through this type. The
 * dropped-frame getter returns the value stored through setVideoDroppedFrameCount. All fields
 * start at zero until the first native update.
 */
package com.duanqu.qupai.recorder;

import com.duanqu.qupai.live.LiveStreamStatus;

public class RecorderStatisticData extends LiveStreamStatus {

    private int mFrameCount;
    private long mVideoData;
    private long mAudioData;
    private long mVideoDelay;
    private long mTimeStamp;
    private int mBufferCount;
    private int mDroppedBufferCount;
    private int mNetworkBandwidth;

    @Override
    public int getVideoFrameCount() {
        return mFrameCount;
    }

    public void setFrameCount(int mFrameCount) {
        this.mFrameCount = mFrameCount;
    }

    @Override
    public long getVideoData() {
        return mVideoData;
    }

    public void setVideoData(long mVideoData) {
        this.mVideoData = mVideoData;
    }

    @Override
    public long getAudioData() {
        return mAudioData;
    }

    public void setAudioData(long mAudioData) {
        this.mAudioData = mAudioData;
    }

    @Override
    public long getVideoDelay() {
        return mVideoDelay;
    }

    public void setVideoDelay(long delay) {
        mVideoDelay = delay;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(long time_stamp) {
        mTimeStamp = time_stamp;
    }

    @Override
    public int getVideoBufferCount() {
        return mBufferCount;
    }

    public void setBufferCount(int buffer_count) {
        mBufferCount = buffer_count;
    }

    @Override
    public int getVideoDroppedFrameCount() {
        return mDroppedBufferCount;
    }

    public void setVideoDroppedFrameCount(int dropped_buffer_count) {
        mDroppedBufferCount = dropped_buffer_count;
    }

    @Override
    public int getNetworkBandwidth() {
        return mNetworkBandwidth;
    }

    public void setNetworkBandwidth(int network_bandwidth) {
        mNetworkBandwidth = network_bandwidth;
    }

}
