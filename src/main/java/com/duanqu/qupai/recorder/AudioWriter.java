/*
 * Passes raw PCM buffers to native code, counting samples as bytes divided by 2 at a fixed rate of
 * 44100. It writes only as much as the duration limit allows and cuts the tail of the buffer that
 * crosses it. On the first write after the limit is reached, it sends one
 * WHAT_RECORDER_DURATION_LIMIT message. The limit must be set before writing, because with its
 * default of 0 the sample limit is 0 and nothing is written.
 */
package com.duanqu.qupai.recorder;

import android.os.Handler;

import com.duanqu.qupai.jni.ANativeHandle;

import java.nio.ByteBuffer;

/**
 * <p>writer 会用sampleRate 和sampleSize计算时长，
 * 达到setDurationLimit设定的时长后通过setHandler设置的Handler发送通知</p>
 */
public class AudioWriter extends ANativeHandle {
    public static final String TAG = "AudioWriter";
    private int _SampleRate = 44100;
    private int _SampleSize = 2;
    private long _SampleCount = 0;
    private long _DurationLimit;
    private Handler _Handler;
    public static final  int WHAT_RECORDER_DURATION_LIMIT=3;
    private boolean _isLimit =false;
    public AudioWriter(RecorderTask task) {
        super();

        _initialize(task);
    }

    public void setDurationLimit(long durationLimit) {
        this._DurationLimit = durationLimit;
    }
    public void setHandler(Handler handler) {
        this._Handler = handler;
    }


    public void write(ByteBuffer sample, long pts) {
        final int writeSize = sample.limit();
        // For example, 4096 bytes counts as 2048 samples.
        final long count = writeSize / _SampleSize;
        final long sampleCountLimit = (long) Math.ceil(_DurationLimit * _SampleRate / 1000.);

        // _isLimit makes the message one-shot; later writes just return.
        if (_SampleCount >= sampleCountLimit) {
            if(_Handler!=null&&!_isLimit){
                _Handler.sendEmptyMessage(WHAT_RECORDER_DURATION_LIMIT);
                _isLimit =true;
            }
            return;
        }
        // Example at 1000 ms, a limit of 44100 samples: with 43000 counted, a 2048-sample buffer
        // would reach 45048. Only minus = 1100 samples, or 2200 bytes, are written, and the count
        // lands exactly on 44100.
        if (_SampleCount + count > sampleCountLimit) {
            final int minus=(int) (sampleCountLimit - _SampleCount);
            _write(sample,minus*_SampleSize,  pts); // cut tail
            _SampleCount += minus;
        } else {
            _write(sample,sample.limit(), pts);
            _SampleCount += count;
        }
    }

    public void writeEOS() {
        _writeEOS();
    }

    public void configure(int sample_rate, int channel_count) {
        _configure(sample_rate, channel_count);
    }

    public long getDurationMilli() {
        return _SampleCount * 1000 / _SampleRate;
    }

    private native void _initialize(RecorderTask task);

    private native void _configure(int sample_rate, int channel_count);

    private native void _write(ByteBuffer sample,int size, long pts);

    private native void _writeEOS();

}
