/*
 * Passes encoded audio packets to native code and counts their samples, at a fixed rate of 44100,
 * to measure the duration. The rate given to configure reaches only native code. Once the count
 * reaches the duration limit, further packets are dropped and the Handler gets a single
 * WHAT_RECORDER_DURATION_LIMIT message.
 */
package com.duanqu.qupai.recorder;

import android.os.Handler;
import android.util.Log;

import com.duanqu.qupai.jni.ANativeHandle;

import java.nio.ByteBuffer;

public class AudioPacketWriter extends ANativeHandle {
	
	public static final String TAG = "AudioWriter";
	private int _SampleRate  = 44100;
    private long _SampleCount = 0;
    private long _DurationLimit;
    private Handler mMasterThreadHandler;
    private int mRepeatTime = 0;
	public static final int WHAT_RECORDER_DURATION_LIMIT = 3;
    public AudioPacketWriter(RecorderTask task) {
		super();
		
		_initialize(task);
	}
	
	public void setDurationLimit(long durationLimit) {
        this._DurationLimit = durationLimit;
    }

    /**
     * Integer math truncates: 88200 samples gives 2000 ms.
     */
    public long getDurationMilli() {
        return _SampleCount * 1000 / _SampleRate;
    }

    public void setHandler(Handler mMasterThreadHandler) {
        this.mMasterThreadHandler = mMasterThreadHandler;
    }

	public void configure(int sample_rate, int channel_count, byte[] ext_aac){
		_configure(sample_rate, channel_count, ext_aac);
	}
	
	/**
	 * The limit is checked before writing, so the last accepted packet can overshoot it: at 1000
	 * ms, which is 44100 samples, a count of 44000 plus 1024 samples ends at 45024.
	 */
	public void write(ByteBuffer sample, long base, int size, int offset, int sample_count) {
		if (isLimitReached()) {
			Log.i(TAG, "Duration limit (" + _DurationLimit + "ms) is reached!");
			return;
		}
		if(_SampleCount == 0) {
			Log.e(TAG, "YYL3 System time of first audio frame is " + System.nanoTime()/1000000 + "ms!");
		}
		_write(sample, base, size, offset, sample_count);
		_SampleCount += sample_count;
    }
	
	public void writeEOS() {
		_writeEOS();
	}
	/**
	 * A limit of 0 means unlimited. Otherwise the limit is rounded up to whole samples: 1 ms gives
	 * ceil(44.1), which is 45.
	 */
	private boolean isLimitReached() {
        if (_DurationLimit == 0)
            return false;
        long sampleCountLimit = (long) Math.ceil(_DurationLimit * _SampleRate / 1000.);
        if (_SampleCount >= sampleCountLimit) {
            // mRepeatTime caps the notification at one message, however many packets are dropped
            // afterwards.
            if(mMasterThreadHandler != null && mRepeatTime < 1) {
                mMasterThreadHandler.sendEmptyMessage(WHAT_RECORDER_DURATION_LIMIT);
                mRepeatTime++;

            }
            return true;
        }
        return false;
	}
	private native void _initialize(RecorderTask task);

	private native void _configure(int sample_rate, int channel_count, byte[] ext_aac);

	private native void _write(ByteBuffer sample, long base, int size, int offset, int sample_count);
	
	private native void _writeEOS();

}
