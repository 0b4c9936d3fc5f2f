/*
 * Takes camera preview frames from a fixed pool of NV21-sized buffers and either keeps the newest
 * one or hands it to a VideoWriter with a timestamp. Recording start and stop are posted as
 * messages to a handler created in setBuffersGeometry. start() and stop() block on this object's
 * monitor until that handler flips _Recording. While idle, saveSample keeps only the latest frame,
 * and the first such frame posts a message to a UI handler that sets _Ready, which start()
 * requires. When recording begins, the held frame is written first, and frames are then timed from
 * that moment until a duration limit, if set, stops further writes.
 */
package com.duanqu.qupai.camera;

import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PreviewSource9
        implements PreviewQueue, SynchronizedPool.OnBufferAvailableListener, ProgressIndicator {

    @Override
    public void setDurationLimit(long limit) {
        mDurationLimit                          = limit;
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    private long                    mDuration                       = 0;
    private long                    mDurationLimit                  = 0;
    /**
     * Milliseconds added to the latest frame's timestamp to count that frame's own length in
     * mDuration.
     */
    private long                    mTimeInterval                   = 33;
    private boolean                 mDurationLimitReached           = false;
    private static final String TAG = "PreviewSource9";
    private final PreviewColorDetector9 _ColorDetector = new PreviewColorDetector9();

    private final SynchronizedPool<ShareableByteBuffer> _Alloc;

    public PreviewSource9(int w, int h, RectF data_crop,
                          Matrix display_matrix, int capacity) {

        _Width = w;
        _Height = h;
        // One NV21 frame of w*h luma bytes plus half as many chroma bytes. Example: 640x480 gives
        // 460,800 bytes.
        final int size = w * h * 3 / 2;
        try {
            /* Grow the heap up front with one large allocation covering all buffers. */
            final byte[] data = new byte[size * capacity];
            Log.e(TAG, "heap grown: " + data.toString());
        } catch (Throwable t) {
            Log.e(TAG, "growing-heap hack failed", t);
        }
        // Holds capacity buffers; this object is notified when one is returned, and passes that on
        // in onBufferAvailable.
        _Alloc  = new SynchronizedPool<>
                (new ByteBufferAllocator(size, false), this, capacity);

        // Casting truncates fractional crop edges toward zero.
        _DataCrop.set
                ((int)data_crop.left,
                (int)data_crop.top,
                (int)data_crop.right,
                (int)data_crop.bottom);

        _ColorDetector.reset(w, h);
        _DisplayMatrix.set(display_matrix);
        // Pre-translation applies the crop offset before the display transform, so points in
        // cropped-frame coordinates are moved to full-frame coordinates first.
        _DisplayMatrix.preTranslate(_DataCrop.left, _DataCrop.top);
    }

    private boolean _Ready;

    public boolean isReady() {
        return _Ready;
    }

    public void start() {
        Assert.assertFalse(_Recording);
        Assert.assertTrue(_Ready);

        // Clearing _Ready means the next start needs a fresh first frame after stop. doRecordStart
        // empties _LastSample, so the next saveSample posts WHAT_READY again.
        _Ready = false;
        mDurationLimitReached                 = false;
        // Must not be called on the preview handler's thread, because it waits for that thread to
        // run doRecordStart.
        sendToPreviewHandler(WHAT_RECORD_START);

        synchronized (this) {

            while (!_Recording) ThreadUtil.wait(this);

        }
    }



    public boolean takePicture(String filePath) {
        File file = new File(filePath);
        FileOutputStream out;
        try {
            // The file is created before checking for a sample, so a false return can leave an
            // empty file.
            out = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        try {
            // Holding the lock stops saveSample from releasing _LastSample while it is being
            // encoded. During recording _LastSample is null, so this returns false.
            synchronized (this) {

                if (_LastSample == null) {
                    return false;
                }

                YuvImage yuvImage = new YuvImage(_LastSample.getByteArray(),
                        ImageFormat.NV21, _Width, _Height, null);
                // Only the _DataCrop region is encoded, at JPEG quality 100.
                boolean encode = yuvImage.compressToJpeg(_DataCrop, 100, out);
                return encode;
            }
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void stop() {
        Assert.assertTrue(_Recording);

        sendToPreviewHandler(WHAT_RECORD_STOP);

        synchronized (this) {
            
            while (_Recording) ThreadUtil.wait(this);

        }
    }

    private ProgressListener        mProgressListener                  = null;

    @Override
    public void setProgressListener(ProgressListener listener) {
        mProgressListener                       = listener;
    }

    private void writeSample(ShareableByteBuffer nextSample) {
        Log.v(TAG, "recording frame " + nextSample);
        // Once the limit is reached, each further frame goes straight back to the pool instead of
        // to the writer.
        if (mDurationLimitReached == true) {
            nextSample.release();
            return;
        }

        final VideoWriter writer = _Writer;
        // Microseconds since doRecordStart, so the first recorded frame is near zero.
        final long timestamp = System.nanoTime() / 1000 - _RecordStartTimestamp;

        mDuration                               = timestamp / 1000 + mTimeInterval;
        writer.write(nextSample, timestamp);
        if (mProgressListener != null) {
            mProgressListener.onProgress(timestamp / 1000);
            // The limit is in milliseconds and the timestamp in microseconds, hence the factor
            // 1000. Example: a limit of 15000 fires at a timestamp of 15,000,000 µs or more. The
            // check runs only while a listener is set.
            if (mDurationLimit != 0 && mDurationLimitReached == false && timestamp >= mDurationLimit * 1000) {
                mProgressListener.onLimitReached();
                mDurationLimitReached           = true;
            }
        }
    }

    private void saveSample(ShareableByteBuffer sample) {
        final boolean first;
        synchronized (this) {

            if (null != _LastSample) {

                // Only the newest frame is kept, so the older one is returned to the pool.
                _LastSample.release();

                first = false;

            } else {

                first = true;

            }

            _LastSample = sample;

        }

        // Posted outside the lock; the UI handler then sets _Ready.
        if (first) sendToUIHandler(WHAT_READY);
    }

    private ShareableByteBuffer _LastSample;
    private void doRecordStart() {
        Assert.assertNotNull(_LastSample);
        Assert.assertFalse(_Recording);

    
        // Set before _Recording so that frames enqueued on the recording path get timestamps from
        // this start.
        _RecordStartTimestamp   = System.nanoTime() / 1000;
        synchronized (this) {
            _Recording = true;
            notifyAll();
        }
        // The held preview frame becomes the first recorded sample. Clearing _LastSample satisfies
        // the check in doRecordStop.
        writeSample(_LastSample);
        _LastSample = null;
    }

    private long _RecordStartTimestamp;
    private boolean _Recording;
    private void doRecordStop() {
        Assert.assertNull(_LastSample);
        Assert.assertTrue(_Recording);
        synchronized (this) {
            _Recording = false;
            notifyAll();
        }
    }

    private void onReady() {
        _Ready                  = true;
    }

    /***************************  PreviewQueue  ***************************/
    @Override
    public ByteArrayHolder dequeueBuffer() {
        // Taken from the pool; a buffer comes back through cancelBuffer or a later release.
        return _Alloc.allocate();
    }

    @Override
    public void cancelBuffer(ByteArrayHolder item) {
        ((ShareableByteBuffer)item).release();
    }

    @Override
    public void enqueueBuffer(ByteArrayHolder item) {

        // Every frame passes through the color detector, whether or not recording is on.
        if(_ColorDetector.addSample(item.getByteArray())){
            Log.i(TAG, "color changed: min: " + _ColorDetector.getLumaValueMin() + " max: " + _ColorDetector.getLumaValueMax());
        }

        final ShareableByteBuffer buffer = (ShareableByteBuffer)item;

        // Read without the lock; the preview handler thread is the one that changes it.
        if (!_Recording) {

            saveSample(buffer);

        } else {

            writeSample(buffer);

        }
    }

    /**************************** VideoWriter **********************************/

    private VideoWriter _Writer;

    public void setVideoWriter(VideoWriter writer) {
        _Writer = writer;
    }

    public VideoWriter getVideoWriter() {
        return _Writer;
    }
    /**************************** OSD Matrix ***********************************/

    private final Matrix _DisplayMatrix = new Matrix();

    public Matrix getDisplayMatrix(Matrix m) {
        // Copies into the caller's matrix, so the internal one is not exposed.
        m.set(_DisplayMatrix);
        return m;
    }

    private final Rect _DataCrop = new Rect();
    public Rect getDataCrop() {
        return _DataCrop;
    }
    /**************************** Buffers Geometry *****************************/

    private int _Width;
    private int _Height;

    public int getWidth() {
        return _Width;
    }

    public int getHeight() {
        return _Height;
    }

    /**
     * Bound to the Looper of the thread that constructs this object.
     */
    private final Handler _UIHandler
            = new Handler(CALLBACK);
    private Handler _PreviewHandler;
    private PreviewQueue.OnBufferAvailableListener _OnBufferAvailableListener;

    @Override
    public void setBuffersGeometry(int w, int h, int format) {
        // Allowed once only, and the size must match the one the pool was built for. The handler
        // uses the calling thread's Looper, so record start and stop run on that thread.
        Assert.assertNull(_PreviewHandler);
        // TODO: re-allocate the buffers
        Assert.assertEquals(_Width, w);
        Assert.assertEquals(_Height, h);
        _PreviewHandler = new Handler(PREVIEW_CALLBACK);
    }

    @Override
    public synchronized void setOnBufferAvailableListener(PreviewQueue.OnBufferAvailableListener listener) {
        _OnBufferAvailableListener = listener;
    }

    @Override
    public synchronized void onBufferAvailable(SynchronizedPool<?> pool) {
        // Forwards the pool's notification so the preview producer can dequeue again.
        if (null != _OnBufferAvailableListener) {
            _OnBufferAvailableListener.onBufferAvailable(this);
        }
    }

    /************************ UI Worker Thread *****************************/

    private void sendToUIHandler(int what) {
        _UIHandler                      .obtainMessage(what, this).sendToTarget();
    }

    private static final int WHAT_READY = 3;
    private static final Handler.Callback CALLBACK = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // The callback is static and shared, so the target instance travels in msg.obj.
            final PreviewSource9 self = (PreviewSource9)msg.obj;
            switch(msg.what) {
                case WHAT_READY:
                    self.onReady();
                    return true;
                default:
                    throw new IllegalArgumentException("invalid message: " + msg.what);
            }
        }
    };

    /************************ Preview Worker Thread *****************************/
    private static final int WHAT_RECORD_START = 0;
    private static final int WHAT_RECORD_STOP = 1;

    private void sendToPreviewHandler(int what) {
        _PreviewHandler                 .obtainMessage(what, this).sendToTarget();
    }

    private static final Handler.Callback PREVIEW_CALLBACK = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Record start and stop run here, on the preview handler's thread, in the order they
            // were posted.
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
}
