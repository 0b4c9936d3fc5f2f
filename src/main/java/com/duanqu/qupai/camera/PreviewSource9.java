/*
 * Receives NV21 camera preview buffers from a pooled allocator. While idle it keeps the newest
 * buffer; while recording it passes each buffer to a VideoWriter. The first buffer kept while idle
 * posts a ready message to _UIHandler, which sets _Ready. start then asks the preview handler to
 * begin recording and blocks until it does, so the held frame is written first. stop likewise
 * posts to the preview handler and waits for _Recording to clear. setBuffersGeometry must run
 * before start or stop, because it creates the preview handler.
 */
package com.duanqu.qupai.camera;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.duanqu.qupai.android.camera.PreviewQueue;
import com.duanqu.qupai.buffer.ByteArrayHolder;
import com.duanqu.qupai.buffer.ByteBufferAllocator;
import com.duanqu.qupai.buffer.ShareableByteBuffer;
import com.duanqu.qupai.buffer.SynchronizedPool;
import com.duanqu.qupai.recorder.VideoWriter;
import com.duanqu.qupai.utils.Assert;
import com.duanqu.qupai.utils.ProgressIndicator;
import com.duanqu.qupai.utils.ThreadUtil;

public class PreviewSource9 implements PreviewQueue, SynchronizedPool.OnBufferAvailableListener, ProgressIndicator {

    /**
     * Milliseconds: the last written frame's offset plus one 33 ms interval.
     */
    private long mDuration = 0;
    /**
     * Limit in milliseconds; 0 disables it.
     */
    private long mDurationLimit = 0;
    private long mTimeInterval = 33;
    private boolean mDurationLimitReached = false;
    @Override
    public void setDurationLimit(long millisecond) {
        mDurationLimit = millisecond;
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    private ProgressListener mProgressListener = null;
    @Override
    public void setProgressListener(ProgressListener l) {
        mProgressListener = l;
    }
    
    private static final String TAG = "PreviewSource9";

    private final PreviewColorDetector9 _ColorDetector = new PreviewColorDetector9();

    /**
     * Pool of samples NV21-sized buffers; when a buffer is returned, onBufferAvailable forwards
     * the notice to the queue's listener.
     */
    private final SynchronizedPool<ShareableByteBuffer> _Alloc;
    /**
     * Set and cleared only by the preview handler's callbacks under the monitor, so start and stop
     * can wait on it.
     */
    private boolean _Recording;
    /**
     * Set through the UI handler after the first idle frame; start requires it and clears it, so
     * each start needs a fresh ready notice.
     */
    private boolean _Ready;

    /**
     * Each buffer holds w*h*3/2 bytes, the NV21 size; for example, 640x480 gives 460,800 bytes per
     * sample. The display matrix is pre-translated by the crop origin.
     */
    public PreviewSource9(int w, int h, Rect data_crop, Matrix display_matrix, int samples) {

        _Width = w;
        _Height = h;

        // NV21 frame size
        final int size = w * h * 3 / 2;
        
        // grow heap manually
        try {
            byte[] buf = new byte[size * samples];
            Log.e(TAG, "heap grown: " + buf.toString());

        } catch(Throwable tr) {
            // A failed allocation is only logged; the pool is still built afterwards.
            Log.e(TAG, "growing-heap hack failed", tr);
        }

        _Alloc = new SynchronizedPool<ShareableByteBuffer>(new ByteBufferAllocator(size, false), this, samples);

        _DataCrop.set(data_crop);

        _ColorDetector.reset(w, h);

        _DisplayMatrix.set(display_matrix);
        _DisplayMatrix.preTranslate(_DataCrop.left, _DataCrop.top);
    }

    public boolean isReady() {
        return _Ready;
    }

    private long _RecordStartTimestamp;

    /**
     * Must follow a ready notice and not already be recording. The caller blocks until
     * doRecordStart has run on the preview handler's thread.
     */
    public void start(long start_time) {

        Assert.assertFalse(_Recording);
        Assert.assertTrue(_Ready);

        _Ready = false;
        _RecordStartTimestamp = start_time;
        mDurationLimitReached = false;
        sendToPreviewHandler(WHAT_RECORD_START);

        synchronized(this) {
            while(!_Recording)
                ThreadUtil.wait(this);
        }
    }

    public void stop() {

        Assert.assertTrue(_Recording);

        sendToPreviewHandler(WHAT_RECORD_STOP);

        synchronized(this) {
            while(_Recording)
                ThreadUtil.wait(this);
        }
    }

    private ShareableByteBuffer _LastSample;
    private VideoWriter _Writer;

    /**
     * Timestamps are microseconds since _RecordStartTimestamp. The limit is compared in
     * microseconds, so a 10,000 ms limit trips at timestamp 10,000,000. Limit detection happens
     * only when a progress listener is set; after it trips, later samples are released unwritten.
     */
    private void writeSample(ShareableByteBuffer sample) {

        Log.v(TAG, "recording frame " + sample);
        if(mDurationLimitReached) {
            sample.release();
            return;
        }

        long timestamp = System.nanoTime() / 1000 - _RecordStartTimestamp;
        mDuration = timestamp / 1000 + mTimeInterval;
        _Writer.write(sample, timestamp);

        if (mProgressListener != null) {
            mProgressListener.onProgress(timestamp / 1000);
            if ((mDurationLimit != 0) && (!mDurationLimitReached) && (timestamp >= mDurationLimit * 1000)) {
                mProgressListener.onLimitReached();
                mDurationLimitReached = true;
            }
        }

    }

    /**
     * Keeps only the newest idle frame and releases the previous one back to the pool. Only a
     * frame arriving when none is held triggers a ready message.
     */
    private void saveSample(ShareableByteBuffer sample) {

        boolean notify;

        synchronized(this) {
            if(_LastSample != null) {
                _LastSample.release();
                notify = false;

            } else {
                notify = true;
            }

            _LastSample = sample;
        }

        if(notify) {
            sendToUIHandler(WHAT_READY);
        }
    }

    /**
     * The held idle frame becomes the first recorded frame; once written it is no longer owned
     * here, so the field is cleared.
     */
    private void doRecordStart() {

        Assert.assertNotNull(_LastSample);
        Assert.assertFalse(_Recording);

        synchronized(this) {
            _Recording = true;
            this.notifyAll();
        }

        writeSample(_LastSample);
        _LastSample = null;
    }

    /**
     * No frame can be held here, because enqueueBuffer sends frames straight to writeSample while
     * recording; clearing the flag wakes stop.
     */
    private void doRecordStop() {

        Assert.assertNull(_LastSample);
        Assert.assertTrue(_Recording);

        synchronized(this) {
            _Recording = false;
            this.notifyAll();
        }
    }

    private void onReady() {

        _Ready = true;
    }

    @Override
    public ByteArrayHolder dequeueBuffer() {
        return _Alloc.allocate();
    }

    @Override
    public void cancelBuffer(ByteArrayHolder item) {

        ( (ShareableByteBuffer)item ).release();
    }

    @Override
    public void enqueueBuffer(ByteArrayHolder item) {

        // Luma range changes are only logged; they do not affect where the buffer goes.
        if( _ColorDetector.addSample(item.getByteArray()) ) {

            Log.i(TAG, "color changed: min: " + _ColorDetector.getLumaValueMin()
                                + " max: " + _ColorDetector.getLumaValueMax());
        }

        final ShareableByteBuffer buffer = (ShareableByteBuffer)item;

        if(!_Recording) {
            saveSample(buffer);

        } else {
            writeSample(buffer);
        }
    }

    public void setVideoWriter(VideoWriter writer) {
        _Writer = writer;
    }

    public VideoWriter getVideoWriter() {
        return _Writer;
    }

    private final Matrix _DisplayMatrix = new Matrix();

    /**
     * Copies into the caller's matrix, so the internal matrix cannot be changed through the
     * result.
     */
    public Matrix getDisplayMatrix(Matrix m) {

        m.set(_DisplayMatrix);

        return m;
    }

    private final Rect _DataCrop = new Rect();

    private int _Width;
    private int _Height;

    public Rect     getDataCrop() { return _DataCrop ; }
    public int      getWidth()    { return _Width    ; }
    public int      getHeight()   { return _Height   ; }

    private static final int WHAT_RECORD_START = 0;
    private static final int WHAT_RECORD_STOP = 1;
    private static final int WHAT_READY = 3;

    /**
     * Handler(Callback) binds to the looper of the thread constructing this object, so ready
     * messages are handled on that thread.
     */
    private final Handler _UIHandler = new Handler(CALLBACK);

    private Handler _PreviewHandler;

    /**
     * Called once, with dimensions matching the constructor's. The preview handler binds to the
     * calling thread's looper, so record start and stop run on that thread.
     */
    @Override
    public void setBuffersGeometry(int w, int h, int format) {

        Assert.assertNull(_PreviewHandler);
        Assert.assertEquals(_Width, w);
        Assert.assertEquals(_Height, h);

        _PreviewHandler = new Handler(PREVIEW_CALLBACK);
    }

    private PreviewQueue.OnBufferAvailableListener _OnBufferAvailableListener;

    @Override
    public synchronized void setOnBufferAvailableListener(PreviewQueue.OnBufferAvailableListener l) {
        _OnBufferAvailableListener = l;
    }

    @Override
    public synchronized void onBufferAvailable(SynchronizedPool<?> pool) {

        if(_OnBufferAvailableListener != null) {
            _OnBufferAvailableListener.onBufferAvailable(this);
        }
    }

    /**
     * Both callbacks are static and receive the instance through msg.obj; an unknown message code
     * throws.
     */
    private static final Handler.Callback CALLBACK = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            final PreviewSource9 self = (PreviewSource9)msg.obj;

            switch(msg.what) {

            case WHAT_READY:
                self.onReady();
                break;

            default:
                throw new IllegalArgumentException("invalid message: " + msg.what);
            }

            return true;
        }
    };

    private void sendToUIHandler(int what) {
        _UIHandler.obtainMessage(what, this).sendToTarget();
    }

    private static final Handler.Callback PREVIEW_CALLBACK = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            final PreviewSource9 self = (PreviewSource9)msg.obj;

            switch(msg.what) {

            case WHAT_RECORD_START:
                self.doRecordStart();
                break;

            case WHAT_RECORD_STOP:
                self.doRecordStop();
                break;

            default:
                throw new IllegalArgumentException("invalid message: " + msg.what);
            }

            return true;
        }
    };

    private void sendToPreviewHandler(int what) {
        _PreviewHandler.obtainMessage(what, this).sendToTarget();
    }

}
