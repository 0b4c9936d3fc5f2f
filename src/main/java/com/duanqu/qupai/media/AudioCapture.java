/*
 * Captures 16-bit mono PCM from the microphone with AudioRecord and passes each block to an
 * AudioWriter, timestamped relative to a caller-given start time. It also reports each block's
 * amplitude to an optional listener. A self-reposting WHAT_READ message drives reading on the
 * device's Looper: onCreate posts the first, each doReadData posts the next, and onDestroy removes
 * any still pending. Reads continue while not recording, but samples reach the writer only between
 * onStart and onStop.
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
	private static final String TAG = "AudioCapture";

	public interface OnAmplitudeChangeListener {
		void onAmplitudeChange(AudioCapture device, int amplitude);
	}

	private int _SampleRate = 44100;

    public int getSampleRate() {
        return _SampleRate;
    }

	public int getSampleDepth() {
		return 16;
	}

    public int getChannelCount() {
        return 1;
    }

	/**
	 * The handler is bound to the superclass looper, so reads, listener calls and writer calls all
	 * run on that thread.
	 */
	public AudioCapture(Looper looper, String name) {
		super(looper, name);

		_Handler = new Handler(getLooper(), _HandlerCallback);
	}

	public AudioCapture() {
		this(null, null);
	}

	public void setAudioWriter(AudioWriter writer) {
		_Writer = writer;
	}

    /**
     * mStartTime is in microseconds, matching System.nanoTime()/1000; mStartTimeRelative is fixed
     * at the first written block, and 0 means not yet set.
     */
    private long mStartTime, mStartTimeRelative;

    public void setStartTime(long start_time) {
        mStartTime = start_time;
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
		// The minimum size AudioRecord reports for this format is also the size of every read; a
		// non-positive value is an error code, so setup fails.
		_BufferSize = AudioRecord.getMinBufferSize(_SampleRate,
			AudioFormat.CHANNEL_IN_MONO,
			AudioFormat.ENCODING_PCM_16BIT);
		if(_BufferSize <= 0) {
			return false;
		}
		Log.i(TAG, "audio buffer size: " + _BufferSize);
		_SampleSize = 2 * 1;// PCM 16; mono
		// create audio record
		_Recorder = AudioUtil.getRecorder(MediaRecorder.AudioSource.DEFAULT,
			_SampleRate,
			AudioFormat.CHANNEL_IN_MONO,
			AudioFormat.ENCODING_PCM_16BIT,
			_BufferSize);
		if(_Recorder == null) {
			return false;
		}

		// AudioRecord.read into a ByteBuffer needs a direct buffer.
		_Buffer = ByteBuffer.allocateDirect(_BufferSize);

		return true;
	}

	@Override
	protected boolean onCreate() {
		try {
			// If recording cannot start, the recorder is released and nulled and no read is ever
			// posted.
			_Recorder.startRecording();
		} catch(Throwable tr) {
			Log.e(TAG, "startRecording failed", tr);
			_Recorder.release();
			_Recorder = null;
			return false;
		}

		// Starts the read loop; each doReadData posts the next message.
		_Handler.obtainMessage(WHAT_READ, this).sendToTarget();
		return true;
	}

	@Override
	protected boolean onStart() {
		_Recording = true;
        mStartTimeRelative = 0;
		// A block read while not recording is left in _Buffer with a non-zero limit, so it becomes
		// the first block written for this session.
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
		} catch(Throwable tr) {
			Log.e(TAG, "stop failed", tr);
		}
		_Recorder.release();
		_Recorder = null;

		clearSavedSample();
		clearRead();
	}

    private void writeSample(ByteBuffer buffer) {
        if (_OnAmplitudeChangeListener != null) {
            // Duplicating keeps the writer's view of position and limit untouched while the
            // listener reads samples in native byte order.
            ShortBuffer shortBuffer = buffer.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer();
            int ampl = AudioSampleUtil.getAmplitude(shortBuffer);
            _OnAmplitudeChangeListener.onAmplitudeChange(this, ampl);
        }
        if (_Writer != null) {
            // Every block in a session is passed this same value; e.g. start 1000000 µs and first
            // block at 1250000 µs gives 250000.
            if (mStartTimeRelative == 0) {
                mStartTimeRelative = (System.nanoTime() / 1000) - mStartTime;
            }
            _Writer.write(buffer, mStartTimeRelative);
        }
        // A limit of 0 marks the block as consumed so writeSavedSample skips it.
        buffer.limit(0);
    }

	private void writeSavedSample() {
		if(_Buffer.limit() == 0)
			return;

        writeSample(_Buffer);
	}

	private void clearSavedSample() {
		_Buffer.limit(0);
	}

	private void doReadData() {
        // On a negative error code the method returns without reposting, so the read loop ends.
        int ret = _Recorder.read(_Buffer, _Buffer.capacity());
		if(ret < 0) {
			Log.e(TAG, "AudioRecord read error: " + ret);
			return;
		}
		_Buffer.limit(ret);
		_Buffer.position(0);

		if (_Recording) {
            writeSample(_Buffer);
		}

		_Handler.obtainMessage(WHAT_READ, this).sendToTarget();
	}

	private void clearRead() {
		_Handler.removeMessages(WHAT_READ);
	}

	private boolean _Recording = false;
	private AudioWriter _Writer;
	private ByteBuffer _Buffer;
	private int _BufferSize;
	private int _SampleSize;
	private AudioRecord _Recorder;

	private final Handler _Handler;
    private static final int WHAT_READ = 0;

	private OnAmplitudeChangeListener _OnAmplitudeChangeListener;

	/**
	 * Static, so it holds no instance; the target device travels in msg.obj.
	 */
	private static final Handler.Callback _HandlerCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			AudioCapture device = (AudioCapture)msg.obj;

			switch(msg.what) {
			case WHAT_READ:
				device.doReadData();
				break;
			}

			return false;
		}
	};

}
