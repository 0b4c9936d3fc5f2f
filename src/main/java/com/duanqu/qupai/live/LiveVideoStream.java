/*
 * Encodes camera frames with a MediaCodecRecorder into a PacketWriter for a live stream. When
 * network callbacks report congestion or spare capacity, it rebuilds the encoder at a new bit
 * rate. Calls must run in the order init, setInput, start; stop tears the encoder down and writes
 * end-of-stream. mFlags holds the Status_Init and Status_Start bits that guard each step. The
 * saved size, rates and start time let the encoder be recreated with the same settings apart from
 * bit rate.
 */
package com.duanqu.qupai.live;

import android.util.Log;

import com.duanqu.qupai.android.camera.CameraClient;
import com.duanqu.qupai.camera.MediaCodecRecorder;
import com.duanqu.qupai.recorder.PacketWriter;
import com.duanqu.qupai.recorder.RecorderTask;

public class LiveVideoStream implements LiveRecorderManager.OnNetworkBandwidthListener {

    private MediaCodecRecorder mMediaRecorder;

    protected LiveVideoStream(RecorderTask recorder_task) {
        mVideoWriter = new PacketWriter(recorder_task);
    }

    public boolean isResolutionSupported(int width, int height) {
        return MediaCodecRecorder.isResolutionSupported(width, height);
    }

    /**
     * Bit set of Status_Init and Status_Start; stopMediaCodec clears both together so init can run
     * again.
     */
    private int mFlags = 0;
    private final static int Status_Init = 1;
    /**
     * Throws if called a second time without stopMediaCodec in between; the saved parameters let
     * startMediaCodec and the bit-rate callbacks rebuild the same encoder.
     */
    public void init(int width, int height, int bit_rate, int frame_rate, int iframe_interval) {
        if( (mFlags & Status_Init) != 0 )
            throw new RuntimeException("The live video stream has been initialized!");
        mWidth = width;mHeight = height;mBitRate = bit_rate;mFrameRate = frame_rate;mIFrameInterval = iframe_interval;
        mMediaRecorder = new MediaCodecRecorder();
        mMediaRecorder.init(width, height, frame_rate, bit_rate, iframe_interval);
        mFlags |= Status_Init;
    }

    private int mWidth, mHeight, mBitRate, mFrameRate, mIFrameInterval;
    /**
     * Lower and upper bounds used when adapting bit rate; both stay 0 until setBitRateRange is
     * called.
     */
    private int mMinBitRate = 0, mMaxBitRate = 0;

    public void setBitRateRange(int min, int max) {
        mMinBitRate = min; mMaxBitRate = max;
    }

    private boolean mMirrored = false;

    public void setMirrored(boolean mirrored) {
        mMirrored = mirrored;
    }

    private CameraClient mCameraClient;

    public void setInput(CameraClient camera_client) {
        if( (mFlags & Status_Start) != 0 )
            throw new RuntimeException("The live video stream has been started!");
        mCameraClient = camera_client;
    }

    private static final int Status_Start = 2;
    private long mStartTime;

    /**
     * Releases only the encoder and clears both status bits; mVideoWriter stays open, so a later
     * init and start keep appending to the same packet stream.
     */
    public void stopMediaCodec() {
        if ((mFlags & Status_Start) == 0)
            throw new RuntimeException("The live video stream has not been started!");
        mMediaRecorder.stop();
        mMediaRecorder.removeInput(mCameraClient);
        mMediaRecorder.release();
        mMediaRecorder = null;
        mFlags &= ~Status_Start;
        mFlags &= ~Status_Init;
    }

    /**
     * Rebuilds the encoder from the saved settings and restarts it with the original start time,
     * so timestamps continue on the same base.
     */
    public void startMediaCodec() {
        init(mWidth, mHeight, mBitRate, mFrameRate, mIFrameInterval);
        start(mStartTime);
    }

    /**
     * Requires init and setInput first; start_time is saved so every rebuild reuses it.
     */
    protected void start(long start_time) {
        if( (mFlags & Status_Init) == 0 )
            throw new RuntimeException("The live video stream has not been initialized!");
        if( mCameraClient == null )
            throw new NullPointerException("CameraClient is not set!");
        mStartTime = start_time;
        mMediaRecorder.setInput(mCameraClient, mMirrored);
        mMediaRecorder.start(mVideoWriter, start_time);
        mFlags |= Status_Start;
    }

    /**
     * The writer gets end-of-stream and is dropped, so this ends the stream rather than pausing
     * it.
     */
    protected void stop() {
        stopMediaCodec();
        mVideoWriter.writeEOS();
        mVideoWriter = null;
    }

    private PacketWriter mVideoWriter;

    @Override
    public void onNetworkBusy(int status, int network_bandwidth) {
        // Example: with mBitRate 1000000 and status 2 the new rate is 600000; any other status, or
        // a current rate at or under 600000, falls back to mMinBitRate.
        int bit_rate = mMinBitRate;
        final int low_bit_rate = 600000;
        if (status == 2 && mBitRate > low_bit_rate) {
            bit_rate = low_bit_rate;
        }
        Log.i("LiveRecorderManager", "Adapt bit rate from " + mBitRate + "bps to " + bit_rate + "bps!");
        stopMediaCodec();
        // For status 4, packets still queued in the writer are discarded before the encoder
        // restarts.
        if (status == 4) {
            mVideoWriter.clearQue();
        }
        // init stores bit_rate into mBitRate, so a later onNetworkFree steps up from the reduced
        // rate.
        init(mWidth, mHeight, bit_rate, mFrameRate, mIFrameInterval);
        start(mStartTime);
    }

    @Override
    public void onNetworkFree(int suggest_bit_rate) {
        // Steps up by 100000 bps, or jumps to 600000 when below it, then clamps to the range; e.g.
        // 700000 with range 300000..1000000 gives 800000, and a result equal to the current rate
        // restarts nothing.
        int bit_rate = mBitRate < 600000 ? 600000 : mBitRate + 100000;
        bit_rate = Math.min(mMaxBitRate, bit_rate);
        bit_rate = Math.max(mMinBitRate, bit_rate);
        if(bit_rate == mBitRate)
            return;
        Log.i("LiveRecorderManager", "Adapt bit rate from " + mBitRate + "bps to " + bit_rate + "bps!");
        stopMediaCodec();
        init(mWidth, mHeight, bit_rate, mFrameRate, mIFrameInterval);
        start(mStartTime);
    }
}
