/*
 * Encodes camera frames to H.264 through a MediaCodec input surface and hands the encoded packets
 * to a PacketWriter. init creates the encoder and its surface, setInput attaches that surface to
 * the camera, and start arms recording. Each onSurfaceRendered callback then timestamps the
 * rendered frame and drains the encoder. stop sets flag 2 on the surface controller and blocks
 * until the render callback flushes the remaining output and clears mIsRecording; release then
 * tears the encoder down. The object's monitor guards the recording state that stop waits on and
 * the render callback changes.
 */
package com.duanqu.qupai.camera;

import android.graphics.Matrix;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.duanqu.qupai.android.camera.CameraClient;
import com.duanqu.qupai.android.camera.CameraSurfaceController;
import com.duanqu.qupai.recorder.PacketWriter;
import com.duanqu.qupai.utils.ProgressIndicator;
import com.duanqu.qupai.utils.ThreadUtil;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

public class MediaCodecRecorder implements CameraSurfaceController.Callback,
        ProgressIndicator {

    private static final String TAG = "MediaCodecRecorder";
    /**
     * Codec config data taken from the encoder's CODEC_CONFIG buffer; it is passed to the writer
     * again with every later frame packet.
     */
    private byte[] mConfigData = null;
    private PacketWriter mWriter = null;
    private int mWidth = 0;
    private int mHeight = 0;
    private Matrix mMatrix = new Matrix();
    /**
     * Start time in microseconds on the System.nanoTime()/1000 clock; every frame timestamp is
     * measured from it.
     */
    private long mStartTime = 0;
    private int mFrameCount = 0;
    private Surface mSurface;
    private CameraSurfaceController mSurfaceController;
    /**
     * Recorded length in milliseconds: the last written frame's timestamp in ms plus one frame
     * interval of mTimeInterval (33 ms).
     */
    private long mDuration = 0;
    /**
     * Limit in milliseconds; 0 disables the limit check.
     */
    private long mDurationLimit = 0;
    private long mTimeInterval = 33;
    /**
     * Set once the limit is reported; after that, encoded frames are dropped instead of written.
     */
    private boolean mDurationLimitReached = false;

    public void setDurationLimit(long millisecond) {
        mDurationLimit = millisecond;
    }

    public long getDuration() {
        return mDuration;
    }

    private ProgressListener mProgressListener = null;

    public void setProgressListener(ProgressListener l) {
        synchronized (this) {
            mProgressListener = l;
        }
    }

    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    private static final String MIME_TYPE = "video/avc";

    private MediaCodec mEncoder;

    /**
     * Both dimensions must be multiples of the stride, which is 2 normally and 16 on the listed
     * device models. For example, 360 % 16 = 8, so 480x360 is rejected on those models but
     * accepted elsewhere.
     */
    public static boolean isResolutionSupported(int width, int height) {

        int stride = 2;
        if ((Build.MODEL.equals("HONOR H30-L02"))
                || (Build.MODEL.equals("HM 2A")) || (Build.MODEL.equals("2014501"))
                || (Build.MODEL.equals("GT-N7108"))) {
            stride = 16;
        }

        if ((width % stride != 0) || (height % stride != 0)) {
            return false;
        }

        return true;
    }

    /**
     * Returns false and releases any half-made encoder if creating, configuring or starting it
     * fails; width and height are stored only on success. MediaCodec requires the input surface to
     * be created after configure and before start, which is why the steps run in this order.
     */
    public boolean init(int width, int height, int frame_rate, int bit_rate,
                        int iframe_interval) {
        Log.i(TAG, "Media codec recorder resolution is " + width + "/" + height
                + ", frame rate is " + frame_rate + ", bit rate is " + bit_rate);

        try {
            MediaFormat format = MediaFormat.createVideoFormat(
                    MIME_TYPE, width, height);

            // The surface color format makes frames arrive through mSurface rather than as input
            // byte buffers.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bit_rate);
            format.setInteger(MediaFormat.KEY_WIDTH, width);
            format.setInteger(MediaFormat.KEY_HEIGHT, height);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frame_rate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iframe_interval);

            mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
            mEncoder.configure(format, null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
            mSurface = mEncoder.createInputSurface();
            mEncoder.start();

        } catch (Exception ex) {
            ex.printStackTrace();
            if (mEncoder != null) {
                mEncoder.release();
                mEncoder = null;
            }
            return false;
        }

        mWidth = width;
        mHeight = height;
        return true;
    }

    /**
     * Needs a successful init first, since it registers mSurface with the camera client and sizes
     * it to the encoder resolution. Mirroring adds bit 0x80 to the display method.
     */
    public void setInput(CameraClient cameraClient, boolean mirror) {
        mSurfaceController = cameraClient.addSurface(mSurface);
        mSurfaceController.setCallback(this);
        mSurfaceController.setResolution(mWidth, mHeight);

        mSurfaceController.addFlag(1);


        int display_method = 80;

        if (mirror) {
            display_method |= 0x80;
        }

        mSurfaceController.setDisplayMethod(display_method);
    }

    public void removeInput(CameraClient cameraClient) {
        cameraClient.removeSurface(mSurface);
    }

    private boolean mIsRecording = false;

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public Matrix getDisplayMatrix() {
        return mMatrix;
    }

    /**
     * start_time must be on the same microsecond clock as System.nanoTime()/1000. Frame count and
     * limit state are reset under the lock, and the surface is made visible so frames begin to
     * render.
     */
    public void start(PacketWriter writer, long start_time) {
        mWriter = writer;
        mStartTime = start_time;

        synchronized (this) {
            mFrameCount = 0;
            mIsRecording = true;
            mDurationLimitReached = false;
            mSurfaceController.setVisible(true);
        }
    }

    /**
     * Setting flag 2 tells the next render callback to drain in eof mode. The method returns only
     * after a render pass with that flag set finds at least one written frame and clears
     * mIsRecording.
     */
    public void stop() {
        long start = System.nanoTime() / 1000000;

        synchronized (this) {

            mSurfaceController
                    .addFlag(2);

            while (mIsRecording)
                ThreadUtil.wait(this);
            setProgressListener(null);
        }
        mWriter = null;

        long end = System.nanoTime() / 1000000;
        start = end - start;

        Log.i(TAG, "It takes " + start + "ms to stop video recorder!");
        Log.i(TAG, "Frame count = " + mFrameCount + ", duration = "
                + mDuration + "ms!");

    }

    /**
     * End of stream is signalled only if frames were written. The encoder is then stopped and
     * released, so init is needed again before reuse.
     */
    public void release() {
        if (mEncoder != null) {

            if (mFrameCount > 0) mEncoder.signalEndOfInputStream();
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
    }

    /**
     * Runs for each rendered frame. It queues the frame's timestamp so the matching encoded output
     * can be stamped later, reports progress in milliseconds, raises the limit callback at most
     * once per recording, and then drains the encoder output that is ready.
     */
    public void onSurfaceRendered() {
        boolean eof = false;

        synchronized (this) {

            if ((mSurfaceController.getFlags() & 2) != 0) {
                eof = true;
            }

            long time_stamp = System.nanoTime() / 1000 - mStartTime;

            timestamp_que.add(time_stamp);

            if (mProgressListener != null) {
                mProgressListener.onProgress(time_stamp / 1000);
                // The check uses mDuration from frames already written, so it reacts one drain
                // behind the current frame.
                if ((mDurationLimit != 0) && (!mDurationLimitReached)
                        && (mDuration >= mDurationLimit)) {
                    mProgressListener.onLimitReached();
                    mDurationLimitReached = true;
                }
            }

            writeSampleToFile(eof);

            // Recording ends only once a frame has been written; the flag is cleared and threads
            // waiting in stop are woken.
            if (eof && mFrameCount > 0) {
                mSurfaceController
                        .removeFlag(2);
                mSurfaceController.setVisible(false);
                mIsRecording = false;
                notifyAll();

            }
        }
    }

    /**
     * Capture timestamps in microseconds, in render order; each non-config encoded packet consumes
     * one, pairing outputs with inputs first-in first-out.
     */
    Queue<Long> timestamp_que = new LinkedList<>();

    /**
     * Drains encoder output. Without eof it stops at the first TRY_AGAIN_LATER; with eof it keeps
     * polling until every queued timestamp has been matched to an output packet, so the last
     * frames are flushed before stop returns.
     */
    private void writeSampleToFile(boolean eof) {
        ByteBuffer[] encoderOutputBuffers = mEncoder
                .getOutputBuffers();

        while (true) {
            int encoderStatus = mEncoder
                    .dequeueOutputBuffer(mBufferInfo, 0);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {

                if (!eof || timestamp_que.isEmpty()) {
                    break;
                } else {
                    //try again
                    continue;
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = mEncoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            } else if (encoderStatus < 0) {
                Log.e(TAG,
                        "unexpected result from encoder.dequeueOutputBuffer: "
                                + encoderStatus);
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];

                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer "
                            + encoderStatus + " was null");
                }

                // Config buffers carry no frame and consume no timestamp; their bytes are kept for
                // all later configure calls.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    mConfigData = new byte[mBufferInfo.size];
                    encodedData.get(mConfigData, mBufferInfo.offset,
                            mBufferInfo.size);
                    mWriter.configure(mWidth, mHeight, mConfigData);
                } else {

                    mWriter.configure(mWidth, mHeight, mConfigData);

                    // The timestamp is removed even when the packet is dropped below, which keeps
                    // the queue aligned with encoder output.
                    long time_stamp = timestamp_que.remove();

                    // Once the limit is reached, packets are discarded, unless no frame has been
                    // written yet.
                    if (mDurationLimitReached && mFrameCount > 0) {
                        mEncoder.releaseOutputBuffer(encoderStatus, false);
                        continue;
                    }

                    boolean key_frame = ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);

                    // Output before the first key frame is discarded so the written stream begins
                    // at a key frame.
                    if (!key_frame && mFrameCount == 0) {
                        mEncoder.releaseOutputBuffer(encoderStatus, false);
                        continue;
                    }

                    if (mFrameCount == 0) {//First frame
                        Log.e("YYL3", "First video frame available is at " + System.nanoTime() / 1000000);
                    }

                    mFrameCount++;
                    // For example, a timestamp of 2,000,000 µs gives an mDuration of 2000 + 33 =
                    // 2033 ms.
                    mDuration = time_stamp / 1000 + mTimeInterval;

                    // The packet that empties the queue during an eof drain is written with the
                    // final boolean set to true; every other packet passes false.
                    if (eof && timestamp_que.isEmpty())
                        mWriter.write(encodedData,
                                mBufferInfo.size,
                                mBufferInfo.offset,
                                time_stamp,
                                key_frame,
                                true);
                    else
                        mWriter.write(encodedData,
                                mBufferInfo.size,
                                mBufferInfo.offset,
                                time_stamp,
                                key_frame,
                                false);
                }

                mEncoder.releaseOutputBuffer(encoderStatus, false);
            }
        }
    }
}
