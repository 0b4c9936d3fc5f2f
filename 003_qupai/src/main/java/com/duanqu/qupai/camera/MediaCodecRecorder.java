/*
 * Encodes frames rendered into an EGL surface as H.264 with MediaCodec and passes each encoded
 * packet to a PacketWriter. The constructor configures and starts the encoder, wraps its input
 * surface in a QpEgl11Surface and registers itself as that surface's callback. After start()
 * attaches the writer, each onSurfaceRendered call queues a timestamp measured from
 * onSurfaceStartRendering and drains whatever output is ready. stop() sets flag 8 on the surface
 * and waits on this object's monitor until a render callback has seen that flag, drained the
 * remaining packets and cleared mIsRecording; only then does it write end of stream. Timestamps
 * are paired with output packets in FIFO order through timestamp_que.
 */
package com.duanqu.qupai.camera;

import android.graphics.Matrix;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.duanqu.qupai.android.camera.mediacodec.opengl.QpEgl11Surface;
import com.duanqu.qupai.recorder.PacketWriter;
import com.duanqu.qupai.utils.ProgressIndicator;
import com.duanqu.qupai.utils.ThreadUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

/**
 *
 * Media codec recorder
 *
 */
public class MediaCodecRecorder implements QpEgl11Surface.Callback, ProgressIndicator {

    private final static String TAG = "MediaCodecRecoder";
    /**
     * Latest codec-config bytes from the encoder; they are passed to the writer with every later
     * packet.
     */
    private byte []                 mConfigData = null;
    private PacketWriter mWriter                = null;
    private int mWidth                          = 0;
    private int mHeight                         = 0;
    private Matrix mMatrix                      = new Matrix();
    private long    mStartTime                  = 0;
    private int     mFrameCount                 = 0;
    QpEgl11Surface mQpEglSurface                    = null;
    private long                    mDuration                   = 0;
    /**
     * Limit in milliseconds, compared against mDuration; zero disables the check.
     */
    private long                    mDurationLimit              = 0;
    /**
     * Milliseconds added to the last frame's timestamp to count that frame's own length in
     * mDuration.
     */
    private long                    mTimeInterval               = 33;
    /**
     * Makes onLimitReached fire once per recording; start() resets it.
     */
    private boolean                 mDurationLimitReached       = false;
    public void                     setDurationLimit(long limit) {
        mDurationLimit                              = limit;
    }

    public long                     getDuration() {
        return mDuration;
    }

    private ProgressListener        mProgressListener           = null;

    @Override
    public void setProgressListener(ProgressListener listener) {
        synchronized (this) {
            mProgressListener                                   = listener;
        }
    }
    
    private MediaCodec              mEncoder;
    private static final String     MIME_TYPE                   = "video/avc"; // H.264 Advanced Video
    /** how often to generate an i-frame */
    private static final int        IFRAME_INTERVAL                 = 1;
    private MediaCodec.BufferInfo mBufferInfo                          = new MediaCodec.BufferInfo();

    public MediaCodecRecorder(int width, int height, int frame_rate, int fake_frame_rate, int compress_ratio) {
        final String TAG                                        = MediaCodecRecorder.TAG;
        Log.i(TAG, "Media codec recorder resolution is " + width + "/" + height + ".");
        // Evaluates to 12, the bits-per-pixel factor used in the bit rate.
        int ratio_fixed                                     = 8 * 3 / 2;
        // Computed in int before the division, so the product must stay below 2^31. Example:
        // 640x480 at 30 fps with compress_ratio 10 gives 307200 * 12 * 30 / 10 = 11,059,200 bits
        // per second.
        int bit_rate                                        = width * height * ratio_fixed * frame_rate / compress_ratio;

        MediaFormat mediaFormat                             = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bit_rate);
        mediaFormat.setInteger(MediaFormat.KEY_WIDTH, width);
        mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, height);
        // The encoder is told fake_frame_rate, while frame_rate only feeds the bit rate above.
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fake_frame_rate);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

        try {
            // Create a MediaCodec for the desired codec; it is configured as an encoder below.
            mEncoder                                         = MediaCodec.createEncoderByType(MIME_TYPE);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        
        // MediaCodec requires configure before createInputSurface, and both before start.
        mEncoder.configure(mediaFormat, null, null, /* encoder */MediaCodec.CONFIGURE_FLAG_ENCODE);
        // Wrap the encoder's input surface so rendered frames are fed to the encoder.
        mQpEglSurface                                   = new QpEgl11Surface(mEncoder.createInputSurface(), width, height);

        // Start the encoder.
        mEncoder.start();
        mQpEglSurface.setCallback(this);
        mQpEglSurface.removeFlag(2);
        mQpEglSurface.addFlag(1);
        mWidth                                          = width;
        mHeight                                         = height;
    }

    public QpEgl11Surface getInputSurface() {
        return mQpEglSurface;
    }

    private boolean mIsRecording                            = false;
    /**
     * Repeated calls do nothing, because mEncoder is set to null after release.
     */
    public void release() {
        if (mEncoder != null) {
            mEncoder.signalEndOfInputStream();
            mEncoder.stop();
            mEncoder.release();
            mEncoder                                             = null;
        }
        return;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setDisplayMatrix(Matrix matrix) {
        mMatrix.set(matrix);
    }

    public Matrix getDisplayMatrix() {
        return mMatrix;
    }

    /**
     * Must precede stop(), which uses mWriter. The counter and flag are reset under the lock that
     * the render callback also holds.
     */
    public void start(PacketWriter writer) {
        mWriter                                             = writer;
        synchronized (this) {
            mFrameCount                                     = 0;
            mDurationLimitReached                           = false;
            mQpEglSurface.addFlag(4);
        }
    }

    /**
     * Returns without waiting if rendering never began, because mIsRecording is then false.
     */
    public void stop() {
        final String TAG                                    = MediaCodecRecorder.TAG;
        long time_interval                                  = System.nanoTime() / 1000000;
        synchronized (this) {

            mQpEglSurface.addFlag(8);
            // Rechecks mIsRecording after each wake; only onSurfaceRendered clears it.
            while(mIsRecording) {
                ThreadUtil.wait(this);
            }
            setProgressListener                 (null);
        }
        // Runs after the final drain in onSurfaceRendered has written the last packet, flagged as
        // last.
        mWriter.writeEOS();
        mWriter.dispose();
        mWriter                                             = null;
        time_interval                                       = System.nanoTime() / 1000000-time_interval;
        Log.i(TAG, "It takes " + time_interval + "ms to stop video recorder!");
        Log.i(TAG, "Frame count = " + mFrameCount + ", duration = " + mDuration + "ms!");
    }

    @Override
    public void onSurfaceStartRendering() {
        synchronized (this) {
            // Wakes threads blocked on this monitor. mStartTime, in microseconds, is the zero
            // point for all frame timestamps.
            mIsRecording                                    = true;
            notifyAll();
            mStartTime                                      = System.nanoTime() / 1000;
        }
    }

    @Override
    public void onSurfaceRendered() {
        boolean eof                                         = false;
        synchronized (this) {
        
            // Flag 8 is set by stop(), so this render is treated as the last one.
            if ((mQpEglSurface.getFlag() & 8) != 0) {
                eof                                             = true;
            }

            // Microseconds since rendering began. Example: start at 1,000,000 µs and now 1,033,000
            // µs gives 33,000, reported to the listener as 33 ms.
            long                time_stamp                     = System.nanoTime() / 1000 - mStartTime;
            timestamp_que.add(time_stamp);
            if (mProgressListener != null) {
                mProgressListener.onProgress(time_stamp / 1000);
                // mDuration comes from the frame written in an earlier drain, so the limit fires
                // one render after it is crossed.
                if (mDurationLimit != 0 && mDurationLimitReached == false && mDuration >= mDurationLimit) {
                    mProgressListener.onLimitReached();
                    mDurationLimitReached               = true;
                }
            }
            writeSampleToFile                   (eof);
            // If no frame has been written yet, flag 8 stays set and stop() keeps waiting for a
            // later render to finish.
            if (eof == true && mFrameCount > 0) {
                mQpEglSurface.removeFlag(8);
                mQpEglSurface.removeFlag(2);
                mIsRecording                                = false;
                notifyAll();
            }
        }
    }

    /**
     * Holds one entry per rendered frame and loses one per non-config output packet. This assumes
     * the encoder emits packets in input order.
     */
    Queue<java.lang.Long> timestamp_que                     = new LinkedList<Long>();
    private void writeSampleToFile(boolean endOfStream) {
        final String TAG                                    = MediaCodecRecorder.TAG;
        ByteBuffer[] encoderOutputBuffers                   = mEncoder.getOutputBuffers();
        while (true) {
            int encoderStatus                               = mEncoder.dequeueOutputBuffer(mBufferInfo, 0);/*This method will return immediately if there is no available output buffer, returning INFO_TRY_AGAIN_LATER.*/
            // At end of stream this spins with a zero timeout until each queued timestamp has been
            // matched with a packet.
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // at end of stream, keep polling until every queued timestamp has been written
                if(!endOfStream || timestamp_que.isEmpty()) {
                    break;
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // The previously fetched array is stale after this status, so indices must refer
                // to the new one.
                encoderOutputBuffers                        = mEncoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // output format changes are ignored
            } else if (encoderStatus < 0) {
                Log.e(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                // let's ignore it
            } else {
                ByteBuffer                  encodedData     = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                }

                // Config packets carry no frame, so they consume no timestamp and are not written
                // as samples.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    mConfigData                             = new byte[mBufferInfo.size];
                    encodedData.get     (mConfigData, mBufferInfo.offset, mBufferInfo.size);
                    mWriter.configure   (mWidth, mHeight, mConfigData);
                } else {
                    mWriter.configure   (mWidth, mHeight, mConfigData);
                    // Removed even for packets dropped below, which keeps the queue aligned with
                    // encoder output.
                    long timestamp_value                    = timestamp_que.remove();
                    // Once the limit is reached, later packets are discarded. Because of
                    // mFrameCount > 0, at least one frame is always kept.
                    if (mDurationLimitReached && mFrameCount > 0) {      // already reached duration limit
                        mEncoder.releaseOutputBuffer(encoderStatus, false);
                        continue;
                    }

                    // the first written frame must be a key frame
                    boolean keyframe = (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                    if (keyframe == false && mFrameCount == 0) {
                        mEncoder.releaseOutputBuffer(encoderStatus, false);
                        continue;
                    }

                    if (mFrameCount == 0) {
                        Log.e("YYL3", "First video frame available is at " + System.nanoTime() / 1000000);
                    }

                    mFrameCount++;
                    // Example: a timestamp of 2,000,000 µs gives 2000 + 33 = 2033 ms.
                    mDuration                               = timestamp_value / 1000;
                    mDuration                               += mTimeInterval; // Use the average interval instead.
                    // Only the packet that empties the queue during the final drain is marked as
                    // the last one.
                    if (endOfStream == true && timestamp_que.isEmpty()) {
                        mWriter.write(encodedData, mBufferInfo.size, mBufferInfo.offset, timestamp_value, keyframe, true);
                    } else {
                        mWriter.write(encodedData, mBufferInfo.size, mBufferInfo.offset, timestamp_value, keyframe, false);
                    }
                }
                // Returns the buffer to the encoder; the dropped-packet paths above release their
                // buffers before continue.
                mEncoder.releaseOutputBuffer(encoderStatus, false);
            }
        }
    }
}
