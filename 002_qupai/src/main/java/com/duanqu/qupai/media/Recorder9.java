/*
 * Drives one clip recording at a time: startRecord builds a RecorderTask with video and audio
 * writers, attaches them to the capture sources and starts everything, and stopRecord detaches
 * them and records the clip duration. Calls must alternate start/stop, checked through the
 * IDLE/STARTED state. Writer progress and limit events are posted to a Handler and reach the
 * OnFeedbackListener on the thread that built this object, while task and manager completion are
 * forwarded directly. A listener must be set before recording, since every callback path uses it
 * without a null check.
 */
package com.duanqu.qupai.media;

import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.duanqu.qupai.camera.PreviewSource9;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.quirks.Quirk;
import com.duanqu.qupai.quirks.QuirksStorage;
import com.duanqu.qupai.recorder.AudioWriter;
import com.duanqu.qupai.recorder.RecorderSession.State;
import com.duanqu.qupai.recorder.RecorderTask;
import com.duanqu.qupai.recorder.RecorderTaskManager;
import com.duanqu.qupai.recorder.VideoWriter;
import com.duanqu.qupai.utils.Assert;

import java.util.concurrent.TimeUnit;

public class Recorder9 {
	public static final String TAG = "Recorder9";
	
	public Recorder9() {
		_RecorderTaskManager = new RecorderTaskManager();
		_RecorderTaskManager.setOnCompletionListener(_RecorderTaskCompletionListener);
	}
	public void setFeedbackListener(OnFeedbackListener listener) {
		_FeedbackListener = listener;
	}
	public void setVideoSource(PreviewSource9 source) {
		_VideoSource = source;
	}
	public void setAudioSource(AudioCapture source) {
		_AudioSource = source;
	}
	public void setOutputPath(String path) {_OutputPath = path; }
	public void setVideoRotation(int rotation) {_Rotation = rotation;}
	
	public long getClipDuration(){ return _ClipDuration;}

	@Deprecated
	public void setDurationLimit(long duration) {
		_DurationLimit = duration;
	}
	/**
	 * Stored in milliseconds; for example 5,000,000,000 ns becomes a limit of 5000 ms.
	 */
	public void setDurationLimitNano(long duration_nano) {
		_DurationLimit = TimeUnit.NANOSECONDS.toMillis(duration_nano);
	}
	private State _State = State.IDLE;
	public State     getState() { return _State; }
	private void setState(State state) { _State = state; }
	/**
	 * True in IDLE or any other state except STARTED.
	 */
	public boolean isCompleted(){
		return _State != State.STARTED;
	}
	public boolean isPublishCompleted(){
		return _RecorderTaskManager.isCompleted();
	}
	private int _Rotation = 0;
	private long _ClipDuration;

	/**
	 * Returns null without starting anything if a video source is set but not ready, or if no
	 * audio source is set. After that check audio is always present, so audio_writer gets the
	 * handler only when there is no video writer to report progress.
	 */
	public Clip startRecord() {
		Assert.assertEquals(State.IDLE, _State);
		if (null != _VideoSource && !_VideoSource.isReady()){
			return null;
		}
		if (null == _AudioSource){
			return null;
		}
		
		final RecorderTask t = _RecorderTaskManager.addRecorderTask();
		t.setOutPut(_OutputPath);
		
		Clip data = new Clip();
		
		VideoWriter video_writer = null;
		AudioWriter audio_writer = null;

		if (_VideoSource != null) {
			video_writer = new VideoWriter(t);
			video_writer.setDurationLimit(_DurationLimit);
			video_writer.setHandler(_Handler);

			if (!configureVideo(video_writer, data)) {
				return null;
			}
		}

		if (_AudioSource != null) {
			audio_writer = new AudioWriter(t);
			audio_writer.setDurationLimit(_DurationLimit);

			if (_VideoSource == null) {
				audio_writer.setHandler(_Handler);
			}

			configureAudio(audio_writer);
		}

		// Writers are realized and attached to their sources before the task and the sources
		// start.
		if (video_writer != null) {
			video_writer.realize();
			video_writer.setOnProgressListener(_OnVideoProgressListener);
			_VideoSource.setVideoWriter(video_writer);
		}

		if (audio_writer != null) {
			audio_writer.realize();
			_AudioSource.setAudioWriter(audio_writer);
		}

		data.videoFile = _OutputPath;
		
		t.start();
		
		if (_AudioSource != null) {
			_AudioSource.start();
		}

		if (_VideoSource != null) {
			_VideoSource.start();
		}

		setState(State.STARTED);
		
		return data;
	}

	/**
	 * Must follow a successful startRecord, because the last task in the manager is the one that
	 * gets stopped.
	 */
	public void stopRecord() {
		Assert.assertEquals(State.STARTED, _State);
		//the stop sequence matters: the video source is stopped first, then its writer is detached
		VideoWriter video_writer = null;
		AudioWriter audio_writer = null;

		if (_VideoSource != null) {
			_VideoSource.stop();

			video_writer = _VideoSource.getVideoWriter();
			_VideoSource.setVideoWriter(null);
		}

		if (_AudioSource != null) {
			_AudioSource.stop();
			audio_writer = _AudioSource.getAudioWriter();
			_AudioSource.setAudioWriter(null);
		}
		
		_RecorderTaskManager.getLastRecorderTask().stop();
		// Dropping pending progress and limit messages keeps them from reaching the handler after
		// the state returns to IDLE, where the progress case would fail its STARTED assertion.
		_Handler.removeMessages(WHAT_VIDEO_PROGRESS);
		_Handler.removeMessages(3);
		long duration = 0;
		// The duration comes from the video writer when there is one, otherwise from the audio
		// writer, and stays 0 when neither exists.
		if (video_writer != null){
			duration = video_writer.getDurationMilli();
		}else if(audio_writer != null){
			duration = audio_writer.getDurationMilli();
		}
		Log.i(TAG, "Limit time: " + _DurationLimit + "return duration: " + duration );
		Log.i(TAG, "Min time : " + (duration-_DurationLimit));
		_ClipDuration = duration;
		setState(State.IDLE);
	}
	

	/**
	 * The writer is given the full frame size plus the crop rectangle, while the clip records only
	 * the crop size. Always returns true.
	 */
	private boolean configureVideo(VideoWriter w, Clip data) {

		final int width = _VideoSource.getWidth();
		final int height = _VideoSource.getHeight();
		final ColorRange color_range = (ColorRange) QuirksStorage.get(Quirk.CAMERA_COLOR_RANGE);
		final Rect crop = _VideoSource.getDataCrop();

		w.configure(width, height, crop.left, crop.top, crop.width(), crop.height(), ImageFormat.NV21);
		w.setColorRange(color_range.value);
		
		data.width = crop.width();
        data.height = crop.height();
        
        Matrix matrix = _VideoSource.getDisplayMatrix(data.getDisplayMatrix());
        // The rotation pivots on the crop centre; for example, a 480x480 crop rotated by 90 turns
        // about (240, 240).
        matrix.postRotate(_Rotation, data.width / 2, data.height / 2);
		return true;
	}

	private void configureAudio(AudioWriter w) {
		w.configure(_AudioSource.getSampleRate(), _AudioSource.getChannelCount());
	}

	private final VideoWriter.OnProgressListener _OnVideoProgressListener = new VideoWriter.OnProgressListener() {

		@Override
		public void onProgress(VideoWriter source, long timestamp) {
			// The timestamp is narrowed to int for arg1, and handleMessage divides it by 1000, so
			// 2,500,000 becomes a reported duration of 2500.
			_Handler.obtainMessage(Recorder9.WHAT_VIDEO_PROGRESS, (int)timestamp, 0).sendToTarget();
		}
	};
	
    public void onDestroy() {
        _RecorderTaskManager.release();
    }
    
    public void join() {
    	_RecorderTaskManager.join();
    }
	private RecorderTask.OnFeedbackListener _TaskCompletionListener = new RecorderTask.OnFeedbackListener(){
		@Override
        public void OnCompletion(RecorderTask task){
			task.join();
            Log.i(TAG , "publisher complete");
	        _FeedbackListener.OnCompletion(Recorder9.this);
        }
	};
	/**
	 * Forwards the manager's overall completion and each task's completion to the feedback
	 * listener without going through the handler.
	 */
	private RecorderTaskManager.OnCompletionListener _RecorderTaskCompletionListener = new RecorderTaskManager.OnCompletionListener() {
		@Override
		public void onCompletion(RecorderTaskManager manager) {
			_FeedbackListener.OnCompletion(Recorder9.this);
		}

		@Override
		public void onRecorderTaskCompletion(RecorderTask task) {
			_FeedbackListener.OnRecorderTaskCompletion(Recorder9.this, task);
		}


	};
	
	private OnFeedbackListener _FeedbackListener;
	private String _OutputPath;
	private PreviewSource9 _VideoSource;
	private AudioCapture _AudioSource;
	private RecorderTaskManager _RecorderTaskManager;
	private long _DurationLimit;

	private final Handler.Callback _StateCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			long duration_ms;
			switch (msg.what) {
			case WHAT_VIDEO_PROGRESS:
				Assert.assertEquals(State.STARTED, _State);
				duration_ms = msg.arg1 / 1000;
				_FeedbackListener.onProgress(Recorder9.this, duration_ms);

				break;

			// Messages with what 3 report the limit to the listener, always with a duration of 0.
			case 3:
				_FeedbackListener.onLimitReached(Recorder9.this, 0);
				break;
			}
			return false;
		}
	};

	/**
	 * Built without a Looper argument, so the Handler binds to the creating thread's Looper, and
	 * every listener call made from handleMessage runs on that thread.
	 */
	private final Handler _Handler = new Handler(_StateCallback);

	private static final int WHAT_VIDEO_PROGRESS = 2;
	private static final int WHAT_RECORDER_ERROR = 10;

	public interface OnFeedbackListener {
		void OnRecorderTaskCompletion(Recorder9 r , RecorderTask t);
		void OnCompletion(Recorder9 r);
		void onProgress(Recorder9 r, long duration_ms);
		void onLimitReached(Recorder9 r, long duration_ms);
		void onError(Recorder9 r, Throwable t);
	}
}
