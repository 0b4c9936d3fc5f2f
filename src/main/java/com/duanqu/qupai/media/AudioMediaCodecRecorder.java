/*
 * Captures 16-bit mono PCM with AudioRecord, encodes it to AAC-LC with MediaCodec, and hands
 * encoded frames to an AudioPacketWriter. The constructor that takes a sample and bit rate creates
 * the read handler, builds the two-byte AAC config, and configures and starts the encoder; the
 * other constructor leaves the handler and encoder null. Each WHAT_READ message reads one block,
 * feeds it to the encoder while recording, drains any ready output and posts the next read. When a
 * read stalls and audio falls far behind the wall clock, blocks of silence are encoded to catch
 * up.
 */
package com.duanqu.qupai.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.duanqu.qupai.recorder.AudioPacketWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class AudioMediaCodecRecorder extends ACaptureDevice {

    private static final String TAG = "AudioMediaCodecRecorder";

	/**
	 * Default only; the encoding constructor overwrites it.
	 */
	private int _SampleRate = 44100;

    public int getSampleRate() {
        return _SampleRate;
    }

    public int getChannelCount() {
        return 1;
    }

	public AudioMediaCodecRecorder(Looper looper, String name) {
		super(looper, name);
	}

    private Handler mAudioCaptureHandler;
    private MediaCodec mAACEncoder;

   /**
    * Reads, encoding and writer calls all run on the superclass looper's thread; the encoder
    * starts here, before any capture, and is released only in onDestroy.
    */
   public AudioMediaCodecRecorder(int sample_rate, int bit_rate) {
		this(null, null);
        _SampleRate = sample_rate;

        mAudioCaptureHandler = new Handler(getLooper(), _HandlerCallback);

        generateAACExtraData();
        try {
            mAACEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        } catch (IOException e) {
            e.printStackTrace();
        }
        MediaFormat mediaFormat = new MediaFormat();
        mediaFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, CHANNEL_COUNT);
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sample_rate);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bit_rate);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, AAC_PROFILE);
        mAACEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mAACEncoder.start();
	}

    private AudioPacketWriter _Writer;

    public void setAudioWriter(AudioPacketWriter writer) {
        _Writer = writer;
    }

    /**
     * doReadData uses both the writer and the start time once recording begins, so they are set
     * before start().
     */
    public void start(AudioPacketWriter writer, long start_time) {
        setAudioWriter(writer);
        setStartTime(start_time);
        start();
    }

	public AudioPacketWriter getAudioWriter() {
        return _Writer;
	}

    /**
     * Microseconds, as with System.nanoTime()/1000; mStartTimeRelative of 0 means not yet set for
     * this session.
     */
    private long mStartTime, mStartTimeRelative;

    public void setStartTime(long start_time) {
        mStartTime = start_time;
    }

    private final int CHANNEL_COUNT = 1;
    private final int AAC_PROFILE = MediaCodecInfo.CodecProfileLevel.AACObjectLC;

	@Override
	protected boolean onSetup() {
		int min_buffer_szie = AudioRecord.getMinBufferSize(_SampleRate,
			AudioFormat.CHANNEL_IN_MONO,
			AudioFormat.ENCODING_PCM_16BIT);
		if(min_buffer_szie <= 0) {
			return false;
		}
        // Each size rounds up to the next multiple of the minimum, strictly above it. Example with
        // minimum 3584: 68096 and 132608, capped to 20 × 3584 = 71680, then max with 68096 gives
        // 71680.
        int final_buffer_size = 64 * 1024;
        final_buffer_size = (final_buffer_size / min_buffer_szie + 1) * min_buffer_szie;
        int recorder_buffer_size = 128 * 1024;
        recorder_buffer_size = (recorder_buffer_size / min_buffer_szie + 1) * min_buffer_szie;
        recorder_buffer_size = Math.min(min_buffer_szie * 20, recorder_buffer_size);
        recorder_buffer_size = Math.max(final_buffer_size, recorder_buffer_size);
		// create audio record
		_Recorder = AudioUtil.getRecorder(MediaRecorder.AudioSource.DEFAULT,
			_SampleRate,
			AudioFormat.CHANNEL_IN_MONO,
			AudioFormat.ENCODING_PCM_16BIT,
                recorder_buffer_size);
		if(_Recorder == null) {
			return false;
		}

		// Each read takes one minimum-size block, leaving most of the larger AudioRecord buffer
		// for audio that arrives between reads.
		_Buffer = ByteBuffer.allocateDirect(min_buffer_szie);

		return true;
	}

	@Override
	protected boolean onCreate() {
		try {
			_Recorder.startRecording();
		} catch(Throwable tr) {
			Log.e(TAG, "startRecording failed", tr);
			_Recorder.release();
			_Recorder = null;
			return false;
		}

		mAudioCaptureHandler.obtainMessage(WHAT_READ, this).sendToTarget();
		return true;
	}

	@Override
	protected boolean onStart() {
		_Recording = true;
        mStartTimeRelative = 0;
        // mCurrentSamples counts PCM samples fed to the encoder this session; the delay check in
        // doReadData uses it.
        mCurrentSamples = 0;
		return true;
	}

	@Override
	protected void onStop() {
		_Recording = false;
        mCurrentSamples = 0;
	}

	@Override
	protected void onDestroy() {
        // The encoder is created only in the constructor, so after this the object cannot encode
        // again.
        mAACEncoder.stop();
        mAACEncoder.release();
        mAACEncoder = null;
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

    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    private void writeSample(ByteBuffer buffer) {
        // Two bytes per mono 16-bit sample, so a 3584-byte block adds 1792 samples.
        mCurrentSamples += buffer.limit() / 2;
        ByteBuffer[] inputBuffers = mAACEncoder.getInputBuffers();
        while (buffer.limit() != buffer.position()) {
            // Timeout -1 waits until an input buffer frees up; a block larger than one input
            // buffer is split across several.
            int inputBufferIndex = mAACEncoder.dequeueInputBuffer(-1);
            if (inputBufferIndex < 0) {//error occurs
                Log.e(TAG, "Failed to dequeue input buffers from audio media codec!");
                break;
            }
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            int limit = buffer.limit();
            // Narrows the limit so put copies at most one input buffer's capacity, then restores
            // it; position advances by the amount copied, which ends the loop once the block is
            // consumed.
            buffer.limit(Math.min(buffer.position() + inputBuffer.capacity(), limit));
            inputBuffer.put(buffer);
            buffer.limit(limit);
            mAACEncoder.queueInputBuffer(inputBufferIndex, 0, inputBuffer.position(), 0, 0);
        }

        buffer.clear();
        // Timeout 0 drains only output that is ready now, so encoded frames can trail their input
        // by one or more reads.
        int outputBufferIndex = mAACEncoder.dequeueOutputBuffer(mBufferInfo, 0);
        ByteBuffer[] outputBuffers = mAACEncoder.getOutputBuffers();
        while (outputBufferIndex >= 0) {
            ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
            // Codec config output is only compared with mAACExtraData and never written; the
            // writer is configured with the generated bytes instead.
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                byte[] tmp = new byte[mBufferInfo.size];
                outputBuffer.get(tmp);
                if (!Arrays.equals(mAACExtraData, tmp)) {
                    Log.e(TAG, "AAC extra data generated differs with config data outputted by media codec!");
                    Log.e(TAG, "Media codec config data is " + tmp[0] + "," + tmp[1]);
                }
            } else {
                // Each frame is passed mStartTimeRelative along with a fixed 1024 samples per AAC
                // frame.
                _Writer.write(outputBuffer, mStartTimeRelative, mBufferInfo.size, mBufferInfo.offset, AACSampleCountDefault);
            }
            mAACEncoder.releaseOutputBuffer(outputBufferIndex, false);
            outputBufferIndex = mAACEncoder.dequeueOutputBuffer(mBufferInfo, 0);
        }
    }

    private final int AACExtraDataLength = 2; // sizeof AAC extra data(specific config)
    private final int AACSampleCountDefault = 1024;
    private byte[] mAACExtraData = new byte[AACExtraDataLength];
    private long mCurrentSamples;

    private void generateAACExtraData() {
        // AAC-LC:2 / SR-44100(index:4) / ChannelConfig-1(index:1)
        mAACExtraData[0] = (byte) ((2 << 3) + (4 >> 1));
        mAACExtraData[1] = (byte) (((4 & 0x01 ) << 7) + (1 << 3));
    }

    /**
     * Returns the array itself; LiveRecorder passes it to AudioPacketWriter.configure.
     */
    public byte[] getAACExtraData() {
        return mAACExtraData;
    }

	private void clearSavedSample() {
		_Buffer.limit(0);
	}

	private void doReadData() {

        // Millisecond timing of the blocking read; a read over 20 ms triggers the lag check below.
        long start_time = System.nanoTime() / 1000000;
        int ret = _Recorder.read(_Buffer, _Buffer.capacity());
        long end_time = System.nanoTime() / 1000000;
        if(ret < 0) {
			Log.e(TAG, "AudioRecord read error: " + ret);
			return;
		}
		_Buffer.limit(ret);
		_Buffer.position(0);

		if (_Recording) {
            if (mStartTimeRelative == 0) {
                mStartTimeRelative = (System.nanoTime() / 1000) - mStartTime;
            }
            writeSample(_Buffer);
		}

        if (end_time - start_time > 20) {
            // Lag in microseconds: time since the first block minus the duration of samples
            // encoded; e.g. 10 s elapsed with 396900 samples (9 s at 44100) gives 1000000, over
            // the 500000 threshold.
            long delay = (System.nanoTime() / 1000) - mStartTime - mStartTimeRelative - mCurrentSamples * 1000000 / _SampleRate;
            if (delay >= 500000) {
                // 400 ms of silence is 44100 × 400 / 1000 × 1 × 2 = 35280 bytes, written in whole
                // buffer-size chunks; with a 3584-byte buffer that is 9 chunks, and the remainder
                // is dropped.
                int pad_buffer_size = (int) (_SampleRate * 400 / 1000) * getChannelCount() * 2;
                if (_Recording) {
                    // Zeroing overwrites the block just read, which was already encoded above.
                    for (int i = 0; i < _Buffer.capacity(); i++) {
                        _Buffer.put(i, (byte) 0);
                    }
                    while (pad_buffer_size >= _Buffer.capacity()) {
                        _Buffer.limit(_Buffer.capacity());
                        _Buffer.position(0);
                        writeSample(_Buffer);
                        pad_buffer_size -= _Buffer.capacity();
                    }
                    Log.i(TAG, "Audio capture delay is over " + delay / 1000 + "ms, add muted data!");
                }
            }
        }

        mAudioCaptureHandler.obtainMessage(WHAT_READ, this).sendToTarget();
	}

	private void clearRead() {
        mAudioCaptureHandler.removeMessages(WHAT_READ);
	}

	private boolean _Recording = false;
	private ByteBuffer _Buffer;
	private AudioRecord _Recorder;
    private static final int WHAT_READ = 0;

	/**
	 * Static, so it holds no instance; the target device travels in msg.obj.
	 */
	private static final Handler.Callback _HandlerCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			AudioMediaCodecRecorder device = (AudioMediaCodecRecorder)msg.obj;

			switch(msg.what) {
			case WHAT_READ:
				device.doReadData();
				break;
			}

			return false;
		}
	};

}
