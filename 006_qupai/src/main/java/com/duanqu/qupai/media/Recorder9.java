/*
 * Records one clip at a time from a camera preview source and an audio capture source into an
 * output path, through writers that feed a RecorderTask held by a RecorderTaskManager. startRecord
 * creates a task, builds and configures a VideoWriter and an AudioWriter for it, attaches them to
 * the sources and starts everything. stopRecord detaches the writers, stops the last task and
 * stores the measured clip duration. Progress messages, and messages with what 3, are posted to a
 * Handler and passed to the feedback listener on that Handler's thread. Task and manager
 * completion are forwarded from the manager's listener. The output path and the duration limit
 * must be set before startRecord, because that is the only place they are read.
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
import com.duanqu.qupai.recorder.RecorderSession;
import com.duanqu.qupai.recorder.RecorderTask;
import com.duanqu.qupai.recorder.RecorderTaskManager;
import com.duanqu.qupai.recorder.VideoWriter;
import com.duanqu.qupai.utils.Assert;

import java.util.concurrent.TimeUnit;

public class Recorder9 {

	public static final String TAG = "Recorder9";
	
	/**
	 * onProgress and onLimitReached are called from the Handler callback, so they run on the
	 * thread that constructed this recorder.
	 */
	public interface OnFeedbackListener{

        void OnCompletion(Recorder9 self);

		void OnRecorderTaskCompletion(Recorder9 self, RecorderTask task);

		void onError(Recorder9 self, Throwable exception);

		void onProgress(Recorder9 self, long duration_ms);
		
		void onLimitReached(Recorder9 self, long duration_ms);
    }
	
	private OnFeedbackListener _FeedbackListener;

	public void setFeedbackListener(OnFeedbackListener callback) {
		_FeedbackListener = callback;
	}

	
	private PreviewSource9 _VideoSource;
	
	private AudioCapture _AudioSource;
	
	public void setVideoSource(PreviewSource9 source) {
		_VideoSource = source;
	}
	
	public void setAudioSource(AudioCapture source) {
		_AudioSource = source;
	}

	/**
	 * Field initializers run before this body, so the completion listener passed to the manager
	 * here is already set.
	 */
	public Recorder9() {
        _RecorderTaskManager = new RecorderTaskManager();
        _RecorderTaskManager.setOnCompletionListener(_RecorderTaskCompletionListener);
	}
	
    private RecorderSession.State _State = RecorderSession.State.IDLE;

    public RecorderSession.State getState() {
        return _State;
    }
    
    private void setState(RecorderSession.State state) {
        _State = state;
    }
    
    /**
     * True in IDLE and in any state other than STARTED. isPublishCompleted instead asks whether
     * the task manager has finished its tasks.
     */
    public boolean isCompleted() {
        return _State != RecorderSession.State.STARTED;
    }

    public boolean isPublishCompleted() {
        return _RecorderTaskManager.isCompleted();
    }
    
    private int _Rotation = 0;

    public void setVideoRotation(int rotation) {
    	_Rotation = rotation;
    }
    
    private long _ClipDuration;
    
    public long getClipDuration() {
    	return _ClipDuration;
    }
    
    /**
     * Must be called in IDLE. Returns null without starting anything when a video source exists
     * but is not ready, or when there is no audio source. Otherwise it returns a Clip with its
     * size, display matrix and file filled in, and moves to STARTED.
     */
    public Clip startRecord() {
        Assert.assertEquals(RecorderSession.State.IDLE, _State);

        if (_VideoSource != null && ! _VideoSource.isReady()) {
            return null;
        }
        if (_AudioSource == null) {
            return null;
        }
        
        // The task is created first because each writer is built around it. stopRecord later finds
        // it again as the manager's last task.
        RecorderTask task = _RecorderTaskManager.addRecorderTask();
        task.setOutPut(_OutputPath);

        Clip clip = new Clip();

        VideoWriter video_writer = null;

        if (_VideoSource != null) {
            video_writer = new VideoWriter(task);
            video_writer.setDurationLimit(_DurationLimit);
            video_writer.setHandler(_Handler);
            
            if (! configureVideo(video_writer, clip)) {
            	return null;
            }
        }

        AudioWriter audio_writer = null;

        if (_AudioSource != null) {
            audio_writer = new AudioWriter(task);
            audio_writer.setDurationLimit(_DurationLimit);
            // Only one writer gets the Handler: the video writer when there is video, otherwise
            // the audio writer. So only one of them can post to it.
            if (_VideoSource == null) {
            	audio_writer.setHandler(_Handler);
            }
            
            configureAudio(audio_writer);
        }

        // Writers are realized and attached to their sources before the task and sources start, so
        // the first frames and samples captured already have a writer.
        if (video_writer != null) {
            video_writer.realize();
            video_writer.setOnProgressListener(_OnVideoProgressListener);
            _VideoSource.setVideoWriter(video_writer);
        }

        if (audio_writer != null) {
            audio_writer.realize();
            _AudioSource.setAudioWriter(audio_writer);
        }

        clip.videoFile = _OutputPath;

        task.start();

        if (_AudioSource != null) {
            _AudioSource.start();
        }
        
        if (_VideoSource != null) {
            _VideoSource.start();
        }
        
        setState(RecorderSession.State.STARTED);
        
        return clip;
    }
    
    /**
     * Must be called in STARTED. The sources are stopped and their writers detached before the
     * task is stopped, so the sources stop feeding writers before the task ends.
     */
    public void stopRecord() {
		Assert.assertEquals(RecorderSession.State.STARTED , _State);

		VideoWriter video_writer = null;
		
		if (_VideoSource != null) {
            _VideoSource.stop();
            video_writer = _VideoSource.getVideoWriter();
            _VideoSource.setVideoWriter(null);   
		}

		AudioWriter audio_writer = null;
		
		if (_AudioSource != null) {
            _AudioSource.stop();
            audio_writer = _AudioSource.getAudioWriter();
            _AudioSource.setAudioWriter(null);
		}
		
		_RecorderTaskManager.getLastRecorderTask().stop();
		
		// Pending progress and what-3 messages are dropped. The progress case asserts STARTED, and
		// the state returns to IDLE below.
		_Handler.removeMessages(WHAT_VIDEO_PROGRESS);
		 _Handler.removeMessages(3);
		 
		long duration = 0 ;
		
		// Duration comes from the video writer when there is one, otherwise from the audio writer,
		// and stays 0 with neither.
		if (video_writer != null) {
			duration = video_writer.getDurationMilli() ;
		}else if (audio_writer != null) {
			duration = audio_writer.getDurationMilli() ;
		}
		Log.i(TAG, "Limit time: " + _DurationLimit + "return duration: " + duration);
		Log.i(TAG, "Min time : " + (duration - _DurationLimit));
		 
		_ClipDuration = duration;
		setState(RecorderSession.State.IDLE);
	}

    /**
     * Configures the writer with the full preview frame size plus the crop rectangle in NV21, and
     * sizes the clip to the crop. The source fills the clip's display matrix, which is then
     * rotated by _Rotation degrees about the crop centre. For example, a 480x640 crop with
     * rotation 90 is rotated about (240, 320).
     */
    private boolean configureVideo(VideoWriter video_writer, Clip clip) {
        int width = _VideoSource.getWidth();
        int height = _VideoSource.getHeight();

        // The colour range comes from the device quirks table, and its value is handed to the
        // writer.
        ColorRange color_range = (ColorRange) QuirksStorage.get(Quirk.CAMERA_COLOR_RANGE);
        Rect crop = _VideoSource.getDataCrop();
        video_writer.configure(width, height,
                crop.left, crop.top, crop.width(), crop.height(),
                ImageFormat.NV21);
        video_writer.setColorRange(color_range.value);

        clip.width = crop.width();
        clip.height = crop.height();

        Matrix displayMatrix = _VideoSource.getDisplayMatrix(clip.getDisplayMatrix());
        displayMatrix.postRotate(_Rotation, clip.width / 2, clip.height / 2);

        return true;
    }

    private void configureAudio(AudioWriter audioWriter) {

        audioWriter.configure(
                _AudioSource.getSampleRate(),
                _AudioSource.getChannelCount()
        );
    }

    public void onDestroy() {
    	_RecorderTaskManager.release();
    }
    
    public void join() {
    	_RecorderTaskManager.join();
    }
    
    /**
     * Posting to the Handler moves the progress report onto the Handler's thread. The timestamp is
     * narrowed to int so it fits in arg1.
     */
    private final VideoWriter.OnProgressListener _OnVideoProgressListener = new VideoWriter.OnProgressListener() {
        @Override
        public void onProgress(VideoWriter source, long timestamp) {
        	Recorder9.this._Handler.obtainMessage(
                    WHAT_VIDEO_PROGRESS, (int)timestamp, 0
            ).sendToTarget();

        }
    };
    
    private String _OutputPath;
    
    private static final int WHAT_VIDEO_PROGRESS = 2;
    private static final int WHAT_RECORDER_ERROR = 10;
    
    public void setOutputPath(String path) {
    	_OutputPath = path;
    }
    
    private long _DurationLimit;
    
    @Deprecated
    public void setDurationLimit(long duration_ms) {
    	_DurationLimit = duration_ms ;
    }
    
    /**
     * Converts to milliseconds with truncation, so 10,000,000,000 ns becomes 10000 ms. Writers
     * receive the limit only when startRecord creates them.
     */
    public void setDurationLimitNano(long duration_nano) {
    	_DurationLimit = TimeUnit.NANOSECONDS.toMillis(duration_nano);
    }

	private RecorderTask.OnFeedbackListener _TaskCompletionListener = new RecorderTask.OnFeedbackListener() {
		@Override
		public void OnCompletion(RecorderTask task) {
			task.join();

			Log.i(TAG, "publisher complete");

			_FeedbackListener.OnCompletion(Recorder9.this);

		}
	};

    private RecorderTaskManager _RecorderTaskManager;

	/**
	 * Installed on the manager in the constructor. It forwards manager-wide and per-task
	 * completion to the feedback listener, which must be set before either fires.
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

	private final Handler.Callback _StateCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case WHAT_RECORDER_ERROR:

                    break;
                case WHAT_VIDEO_PROGRESS:{
					Assert.assertEquals(RecorderSession.State.STARTED, _State);

                    // arg1 is divided by 1000 and reported as milliseconds, so an arg1 of
                    // 1,500,000 gives 1500.
                    long duration_ms = (msg.arg1 / 1000) ;

					_FeedbackListener.onProgress(Recorder9.this, duration_ms);
                }break;
                case 3:
                	_FeedbackListener.onLimitReached(Recorder9.this, 0);
                	break;
            }

            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    };

    /**
     * Declared after _StateCallback, so that field is already set when this initializer runs.
     * Handler(Callback) binds to the looper of the constructing thread, so Recorder9 must be
     * created on a thread with a Looper.
     */
    private final Handler _Handler = new Handler(_StateCallback);

}
