/*
 * Captures 44100 Hz, 16-bit mono PCM with AudioRecord and hands each chunk to an optional
 * AudioWriter and an optional amplitude listener. onSetup sizes the buffer and creates the
 * recorder. onCreate starts recording and posts the first read message; doReadData then reads one
 * buffer, passes it on only while the recording flag is set, and posts itself again on the
 * handler's looper. onStart and onStop only toggle that flag, so reading goes on between them. The
 * chunk read most recently while stopped is written when recording resumes. onDestroy stops and
 * releases the recorder and cancels any pending reads.
 */
package com.duanqu.qupai.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.duanqu.qupai.recorder.AudioWriter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class AudioCapture extends ACaptureDevice {

    private static final String    TAG = "AudioCapture";

    private int _SampleRate = 44100;
    private int _BufferSize;
    private int _SampleSize;

    private AudioRecord _Recorder;

    private AudioWriter _Writer;
    private OnAmplitudeChangeListener _OnAmplitudeChangeListener;

    public int getSampleRate() {
        return _SampleRate;
    }

    public int getSampleDepth() {
        return 16;
    }

    public int getChannelCount() {
        return 1;
    }

    public AudioCapture(Looper looper, String name) {
        super(looper, name);
        _Handler = new Handler(getLooper(), _HandlerCallback);
    }

    public AudioCapture() {
        this(null, null);
    }

    public void setAudioWriter(AudioWriter aw) {
        _Writer = aw;
    }

    public void setOnAmplitudeChangeListener(OnAmplitudeChangeListener l) {
        _OnAmplitudeChangeListener = l;
    }
        
    public AudioWriter getAudioWriter() {
        return _Writer;
    }

    public int getBufferSize() {
    	return _BufferSize;
    }

    @Override
    protected boolean onSetup() {
        int channel = AudioFormat.CHANNEL_IN_MONO;

        int meta = AudioFormat.ENCODING_PCM_16BIT;

        // AudioRecord returns a negative error code when it cannot support this rate, channel and
        // format, and setup then fails.
        _BufferSize = AudioRecord.getMinBufferSize
                (_SampleRate, channel, meta);

        if (_BufferSize <= 0) {
            return false;
        }

        Log.i(TAG, "audio buffer size: " + _BufferSize);

        // Two bytes per frame, matching 16-bit samples on one channel.
        _SampleSize = 2;

        _Recorder = AudioUtil.getRecorder(
                MediaRecorder.AudioSource.DEFAULT,
                _SampleRate, channel, meta, _BufferSize);

        if (_Recorder == null) {
            return false;
        }

        // Each read fills at most this many bytes, because the buffer is sized to the recorder's
        // minimum.
        _Buffer = ByteBuffer.allocateDirect(_BufferSize);

        return true;
    }

    @Override
    protected boolean onCreate() {
        try {
            _Recorder.startRecording();
        } catch (Throwable tr) {
            Log.e(TAG, "startRecording failed", tr);

            _Recorder.release();
            _Recorder = null;

            return false;
        }

        // This first message starts the self-reposting read loop in doReadData.
        _Handler.obtainMessage(WHAT_READ, this).sendToTarget();

        return true;
    }

    private final Handler _Handler;
    /*
     * record thread state.
     */
    private boolean _Recording = false;
    private ByteBuffer _Buffer;
    
    private static final int WHAT_READ = 0;

    @Override
    protected boolean onStart() {
        _Recording = true;

        // Flushes the chunk read while not recording, so it is not lost. For example, a 4096-byte
        // read left with limit 4096 is written here, and its limit is then set to 0.
        writeSavedSample();

        return true;
    }

    @Override
    protected void onStop() {
        _Recording = false;
    }

    @Override
    protected void onDestroy() {
        try {
            _Recorder.stop();
        } catch (Throwable tr) {
            Log.e(TAG, "stop failed", tr);
        }

        _Recorder.release();
        _Recorder = null;

        clearSavedSample();

        // Removing the queued reads stops the loop from calling read on the recorder released
        // above.
        clearRead();
    }
    
    
    private void writeSample(ByteBuffer bb) {
        if(_OnAmplitudeChangeListener != null){
        	// The bytes are viewed as little-endian 16-bit samples, so 4096 bytes give 2048
        	// shorts; order() also changes _Buffer's own byte order.
        	ShortBuffer shorts = bb.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        	int ampl = AudioSampleUtil.getAmplitude(shorts);
        	_OnAmplitudeChangeListener.onAmplitudeChange(this, ampl);
        }
        if (_Writer != null) {
            _Writer.write(bb);
        }
        // A zero limit marks the chunk as consumed, which stops writeSavedSample from writing it a
        // second time.
        bb.limit(0);
    }
    
    private void writeSavedSample() {
        if(_Buffer.limit() == 0){
            return ;
        }
        writeSample(_Buffer);
    }
    
    private void clearSavedSample() {
        _Buffer.limit(0);
    }
    
    private void doReadData(){
        // AudioRecord.read with a ByteBuffer does not move its position, so the limit and position
        // are set by hand below.
        int read = _Recorder.read(_Buffer, _Buffer.capacity());
        
        // Returning without posting another read ends the loop.
        if(read < 0) {
            Log.e(TAG, "AudioRecord read error: " + read);
            return;
        }

        _Buffer.limit(read);
        _Buffer.position(0);
        
        if(_Recording) {
            writeSample(_Buffer);
        }

        // Reposting keeps one read in flight per buffer; clearRead removes this message.
        _Handler.obtainMessage(WHAT_READ, this).sendToTarget();
    }
    
    private void clearRead() {
        _Handler.removeMessages(WHAT_READ);
    }
    
    /**
     * The callback is static and shared by every instance, so the target AudioCapture travels in
     * msg.obj.
     */
    private static final Handler.Callback _HandlerCallback = new Handler.Callback(){
        
        @Override
        public boolean handleMessage(Message msg) {
            final AudioCapture acap = (AudioCapture) msg.obj;
            
            switch(msg.what){
            case WHAT_READ:
                acap.doReadData();
                break;
            }
            
            return false;
        }
        
    };
    
    public interface OnAmplitudeChangeListener{
    	public void onAmplitudeChange(AudioCapture ac, int ampl);
    }
}
