/*
 * Serves as the camera preview's buffer queue: frames come from a pool of ten buffers sized for a
 * 4:2:0 YUV frame, and each enqueued frame goes to a luma detector. The frame is then either kept
 * as the single latest idle frame or, while recording, written to the video writer with a time
 * relative to recording start. Keeping a frame when none is held posts a ready message to the UI
 * handler. start and stop post messages to the preview handler, which setBuffersGeometry creates,
 * and block until that handler's thread flips _Recording.
 */
package com.duanqu.qupai.camera;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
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
import com.duanqu.qupai.utils.ThreadUtil;

public class PreviewSource9 implements
		PreviewQueue,
		SynchronizedPool.OnBufferAvailableListener
{
    private static final String TAG = "PreviewSource9";

    // luminance detection

    private final PreviewColorDetector9 _ColorDetector = new PreviewColorDetector9();

    //

    private final SynchronizedPool<ShareableByteBuffer> _Alloc;

    public PreviewSource9(
            int width, int height,
            RectF data_crop,
            Matrix display_matrix)
    {
        _Width  = width;
        _Height = height;

        // One 4:2:0 YUV frame takes 12 bits per pixel, so 640x480 gives 460800 bytes.
        int frame_bytes = width * height * 3 / 2;

        int pool_size = 10;

        {
        	// allocate room for the whole pool up front so the heap grows
        	// before the preview buffers are requested
            try{
            	// Sized like the whole pool, e.g. 4608000 bytes for ten 640x480 frames; the array
            	// is dropped right after logging, and any failure, OutOfMemoryError included, is
            	// only logged, so construction goes on.
            	byte[] pad = new byte[frame_bytes * pool_size];
                Log.e(TAG, "heap grown: " + pad.toString());
            } catch (Throwable tr) {
                Log.e(TAG, "growing-heap hack failed", tr);
            }
        }
        
        	// This object is the pool's availability listener and forwards each notice to the
        	// PreviewQueue listener.
        	_Alloc = new SynchronizedPool<ShareableByteBuffer>(
        		new ByteBufferAllocator(frame_bytes, false),
        		this, pool_size);

        // The float crop is truncated to whole pixels, so a left of 10.7 becomes 10.
        _DataCrop.set(
                (int)data_crop.left, (int)data_crop.top,
                (int)data_crop.right, (int)data_crop.bottom);

        // The detector is sized to the crop, not to the full frame.
        _ColorDetector.reset(_DataCrop.width(), _DataCrop.height());

        _DisplayMatrix.set(display_matrix);
        // preTranslate applies the crop offset before display_matrix, so a crop-relative point (x,
        // y) first becomes (x + left, y + top) in frame coordinates.
        _DisplayMatrix.preTranslate(
        		_DataCrop.left,
                _DataCrop.top);

    }




    /**
     * True once the UI handler has handled the ready message; start clears it.
     */
    public boolean isReady() {
        return _Ready;
    }

    public void start()
    {
        Assert.assertFalse(_Recording);
        Assert.assertTrue(_Ready);
        
        // Clearing here means a second start needs a new ready message, which only comes after a
        // stop, when a frame is kept again.
        _Ready = false;
        
        sendToPreviewHandler(WHAT_RECORD_START);

        // Waits for doRecordStart on the preview handler's thread; called from that same thread,
        // this loop would never end.
        synchronized (this) {
        	while (!_Recording) {
        		ThreadUtil.wait(this);
        	}
        }
    }

    public void stop()
    {
    	Assert.assertTrue(_Recording);
    	
    	// Waits until doRecordStop clears _Recording and notifies.
    	sendToPreviewHandler(WHAT_RECORD_STOP);

    	synchronized (this) {
    		while (_Recording) {
    			ThreadUtil.wait(this);
    		}
    	}
    }

    ///////////////////////////////////////////////////////////////////////////
    // record
    private ShareableByteBuffer _LastSample;

    /**
     * Times are microseconds since doRecordStart, so the kept frame that doRecordStart writes
     * first lands at about 0.
     */
    private void writeSample(ShareableByteBuffer sample)
    {
        Log.v(TAG, "recording frame " + sample);

        // TODO syncrhonized
        long nowUs = System.nanoTime() / 1000L;
        long timeUs = nowUs - _RecordStartTimestamp; 

        _Writer.write(sample, timeUs);
    }

    /**
     * Only the newest idle frame is held, and the previous one is released back to the pool. Ready
     * is posted only when no frame was held, that is at startup or after a recording took the kept
     * frame.
     */
    private void saveSample(ShareableByteBuffer sample)
    {
        boolean ready = false;
        if(null != _LastSample) {
        	
            _LastSample.release();
        } else {
            ready = true;
        }
        _LastSample = sample;
        if(ready) sendToUIHandler(WHAT_READY);
    }

    /**
     * The kept frame becomes the first recorded frame and is handed off, so _LastSample stays null
     * while recording, as doRecordStop asserts.
     */
    private void doRecordStart()
    {
        Assert.assertNotNull(_LastSample);
        Assert.assertFalse(_Recording);

        // Taken before start is woken and before any write, so every frame time is measured from
        // this point.
        _RecordStartTimestamp = System.nanoTime() / 1000L;

        synchronized (this) {
        	_Recording = true;
        	notifyAll();
        }
        writeSample(_LastSample);
        _LastSample = null;

    }

    /**
     * After this the next enqueued frame goes to saveSample, finds no kept frame and so signals
     * ready again.
     */
    private void doRecordStop()
    {
        Assert.assertNull(_LastSample);
        Assert.assertTrue(_Recording);

        synchronized (this) {
        	_Recording = false;
        	notifyAll();
        }
    }

    private void onReady(){

    	_Ready = true;
    }

    private VideoWriter _Writer;
    private long _RecordStartTimestamp;
    private boolean _Recording;
    private boolean _Ready;


    /////////////////////////////////////////////////////
    // Synchronized Preview Callback

    @Override
	public ByteArrayHolder dequeueBuffer() {

        return _Alloc.allocate();
	}

    /**
     * An unused buffer goes back to the pool without reaching the detector or the writer.
     */
    @Override
	public void cancelBuffer(ByteArrayHolder item) {

    	((ShareableByteBuffer)item).release();
	}
    
    @Override
	public void enqueueBuffer(ByteArrayHolder item) {
    	
        // Every frame, recording or not, reaches the detector first; a true result only produces a
        // log line.
        if(_ColorDetector.addSample(item.getByteArray())) {

        	Log.i(TAG, "color changed: " +
        		"min: " + _ColorDetector.getLumaValueMin() +
        		" max: " + _ColorDetector.getLumaValueMax());
        }
        
        ShareableByteBuffer buffer = (ShareableByteBuffer) item;

        // While recording, frames go straight to _Writer, so setVideoWriter must have been called
        // before start.
        if(!_Recording) {

        	saveSample(buffer);
        
        } else {
        	
        	writeSample(buffer);
        }
	}
    

	///////////////////////////////////////////////////
    // video writer


	public void setVideoWriter(VideoWriter writer) {

    	_Writer = writer;
	}

	public VideoWriter getVideoWriter() {
		
		return _Writer;
	}

    //

    private final Matrix _DisplayMatrix = new Matrix();

    /**
     * Copies into the caller's matrix and returns it, so the stored matrix is not exposed.
     */
    public Matrix getDisplayMatrix(Matrix m) {
        m.set(_DisplayMatrix);

        return m;
    }

    ////////////////////////////////////////////////////

    private final Rect _DataCrop = new Rect();

    /**
     * Returns the stored Rect itself, so changing it changes this object's crop.
     */
    public Rect getDataCrop() { return _DataCrop; }

    private int _Width;
    private int _Height;

	public int getWidth(){

		return _Width;
	}
	public int getHeight(){

		return _Height;
	}

    //////////////////////////////////////////////////////////////////////////
    // Synchronized Buffer Available Listener

    private final Handler _UIHandler = new Handler(CALLBACK);
    private Handler _PreviewHandler;
    private PreviewQueue.OnBufferAvailableListener _OnBufferAvailableListener;

    private static final int WHAT_RECORD_START = 0;
    private static final int WHAT_RECORD_STOP  = 1;

    private static final int WHAT_READY = 3;

    @Override
    public void setBuffersGeometry(int width, int height, int format) {
        // Only one call is accepted, and its size must match the constructor's; the new handler
        // binds to the calling thread's looper, where doRecordStart and doRecordStop will run.
        Assert.assertNull(_PreviewHandler);

        Assert.assertEquals(_Width, width);
        Assert.assertEquals(_Height, height);

        _PreviewHandler = new Handler(PREVIEW_CALLBACK);
    }

    @Override
    public synchronized void setOnBufferAvailableListener(PreviewQueue.OnBufferAvailableListener listener) {
        _OnBufferAvailableListener = listener;
    }

    /**
     * Locked together with setOnBufferAvailableListener; it passes this queue, not the pool, to
     * the listener.
     */
    @Override
    public synchronized void onBufferAvailable(SynchronizedPool<?> pool) {
        if(null != _OnBufferAvailableListener)
                _OnBufferAvailableListener.onBufferAvailable(this);
    }

    private void sendToUIHandler(int what) {
        _UIHandler.obtainMessage(what, this).sendToTarget();
    }

    /**
     * Static callbacks take the instance from msg.obj, which both send methods set, and throw on
     * any what they do not handle.
     */
    private static final Handler.Callback CALLBACK = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            PreviewSource9 self = (PreviewSource9) msg.obj;
            switch (msg.what) {
                case WHAT_READY:
                	self.onReady();
                    return true;
                default: throw new IllegalArgumentException("invalid message: " + msg.what);
            }
        }
    };

    private void sendToPreviewHandler(int what)
    {
    	_PreviewHandler.obtainMessage(
    			what, this).sendToTarget();
    }

    private static final Handler.Callback PREVIEW_CALLBACK = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            PreviewSource9 self = (PreviewSource9) msg.obj;
            switch (msg.what) {
                case WHAT_RECORD_START:
                	self.doRecordStart();
                	break;
                case WHAT_RECORD_STOP:
                	self.doRecordStop();
                	break;
                default: throw new IllegalArgumentException("invalid message: " + msg.what);
            }
            return true;
        }
    };


}
