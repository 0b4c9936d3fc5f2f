/*
 * Records one clip at a time into an output path, combining audio with a video source. The video
 * comes either from a MediaCodecRecorder feeding a PacketWriter or from the camera preview source
 * feeding a VideoWriter. startRecord takes a new RecorderTask from the task manager, attaches
 * writers to the sources, and starts them all from one shared timestamp. stopRecord stops the
 * sources, ends each writer's stream and picks the clip duration. Progress and duration-limit
 * events go through a Handler, and task-manager events go straight to the feedback listener. Calls
 * must alternate startRecord then stopRecord, which the state asserts enforce.
 */
package com.duanqu.qupai.media;

import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;

import com.duanqu.qupai.camera.MediaCodecRecorder;
import com.duanqu.qupai.camera.PreviewSource9;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.quirks.Quirk;
import com.duanqu.qupai.quirks.QuirksStorage;
import com.duanqu.qupai.recorder.AudioWriter;
import com.duanqu.qupai.recorder.PacketWriter;
import com.duanqu.qupai.recorder.RecorderSession;
import com.duanqu.qupai.recorder.RecorderTask;
import com.duanqu.qupai.recorder.RecorderTaskManager;
import com.duanqu.qupai.recorder.VideoWriter;
import com.duanqu.qupai.utils.Assert;
import com.duanqu.qupai.utils.ProgressIndicator;

import java.util.concurrent.TimeUnit;

public class Recorder9 {

    public static final String TAG = "Recorder9";

    private PreviewSource9 _VideoSource;
    private AudioCapture _AudioSource;

    private OnFeedbackListener _FeedbackListener;

    public void setFeedbackListener (OnFeedbackListener listener){
        this._FeedbackListener = listener;
    }

    public void setVideoSource (PreviewSource9 source){
        this._VideoSource = source;
    }

    public void setAudioSource (AudioCapture source){
        this._AudioSource = source;
    }


    private RecorderTaskManager _RecorderTaskManager;
    /**
     * Used only when mIsMediaCodec is true; isReady refuses to start in that mode while this is
     * null.
     */
    MediaCodecRecorder mRecorder = null;
    public void setRecorder(MediaCodecRecorder recorder) {
        mRecorder = recorder;
    }

    /**
     * True selects the MediaCodecRecorder path; false uses the preview source if one is set. With
     * neither, the clip is audio-only.
     */
    private boolean mIsMediaCodec = false;
    public void enableMediaCodec(boolean enable){
        mIsMediaCodec = enable;
    }

    public Recorder9() {
        // Created once and shared by every clip: each startRecord adds a task to it until
        // onDestroy releases it.
        _RecorderTaskManager = new RecorderTaskManager();
        _RecorderTaskManager.setOnCompletionListener(
                _RecorderTaskCompletionListener);
    }

    /**
     * When true, both video paths rotate the clip's display matrix by _Rotation degrees about the
     * clip centre.
     */
    private boolean mNeedRotation = true;

    /**
     * 是否需要对传感器数据进行旋转
     * @param enable
     */
    public void enableRotation(boolean enable) {
        mNeedRotation = enable;
    }


    /**
     * STARTED between a successful startRecord and stopRecord, IDLE otherwise.
     */
    private RecorderSession.State _State = RecorderSession.State.IDLE;
    
    public RecorderSession.State getState() {
        return _State;
    }
    
    private void setState(RecorderSession.State state) {
        _State = state;
    }

    public boolean isPublishCompleted() {
        return _RecorderTaskManager.isCompleted();
    }

    private int _Rotation = 0;

    /**
     * Set by stopRecord from whichever source drove the clip: the video source, or the audio
     * writer when there is no video path.
     */
    private long _ClipDuration;

    /**
     * Non-null only between startRecord and stopRecord in MediaCodec mode.
     */
    private PacketWriter mVideoWriter;

    public void setVideoRotation(int rotation) {
        this._Rotation = rotation;
    }

    public long getClipDuration() {
        return _ClipDuration;
    }

    public Clip startRecord() {
        Assert.assertEquals(RecorderSession.State.IDLE, _State);

        // When not ready, returns null with the state still IDLE and no task created.
        if (!isReady()) return null;

        final RecorderTask task = _RecorderTaskManager.addRecorderTask();

        task.setOutPut(_OutputPath,mFormat);

        final Clip data = new Clip();
        data.src = _OutputPath;

        if (mIsMediaCodec) {
            assembleMediaCodecRecorder(task, data);
        }else if (_VideoSource != null) {
            assemblePreviewRecorder(task, data);
        }

        assembleAudioRecorder(task);

        // One start time in microseconds is shared by video and audio so their timestamps have a
        // common base, e.g. nanoTime 5_000_000_000 gives 5_000_000.
        final long start_time = System.nanoTime() / 1000L;

        // Writers are attached before any source starts, so the first frames already have a
        // destination.
        if (mIsMediaCodec) {
            mVideoWriter = new PacketWriter(task);
            mRecorder.start(mVideoWriter, start_time);
        } else if (_VideoSource != null) {
            _VideoSource.start(start_time);
        }

        _AudioSource.setStartTime(start_time);
        _AudioSource.start();

        task.start();

        setState(RecorderSession.State.STARTED);

        return data;
    }

    public void stopRecord () {
        Assert.assertEquals(RecorderSession.State.STARTED, _State);

        // Each source is stopped before its writer gets end-of-stream, so nothing is written after
        // EOS.
        if (mIsMediaCodec) {
            mRecorder.stop();
            mVideoWriter.writeEOS();
            mVideoWriter = null;

            _ClipDuration = mRecorder.getDuration();
        } else if (_VideoSource != null) {
            VideoWriter video_Writer;
            _VideoSource.stop();
            video_Writer = _VideoSource.getVideoWriter();
            video_Writer.writeEOS();
            // Detaching the writer stops later preview frames from reaching the finished task.
            _VideoSource.setVideoWriter(null);

            _ClipDuration = _VideoSource.getDuration();
        }
        
        AudioWriter audio_writer = null;
        
        if (this._AudioSource != null) {
            this._AudioSource.stop ();
            audio_writer = this._AudioSource.getAudioWriter ();
            if (audio_writer != null)
                audio_writer.writeEOS ();
            // Audio duration is used only when neither video path ran.
            if (audio_writer != null && !mIsMediaCodec && _VideoSource == null)
                _ClipDuration = audio_writer.getDurationMilli();
            this._AudioSource.setAudioWriter (null);
        }

        // Drops progress and limit messages still queued, so the listener gets none for this clip
        // after it ends.
        _Handler.removeMessages(WHAT_VIDEO_PROGRESS);
        _Handler.removeMessages(WHAT_RECORDER_DURATION_LIMIT);

        this.setState (RecorderSession.State.IDLE);
    }

    /**
     * Gives the writer the full NV21 frame size plus the crop rectangle, and the color range from
     * quirk storage. The clip's size is the crop size, so a 480x480 crop rotated by 90 turns about
     * (240, 240).
     */
    private void configureVideo(VideoWriter writer, Clip data) {
        final int width = _VideoSource.getWidth();
        final int height = _VideoSource.getHeight();
        final ColorRange color_range = (ColorRange)QuirksStorage.get(Quirk.CAMERA_COLOR_RANGE);

        Rect crop = _VideoSource.getDataCrop();

        final int crop_x = crop.left;
        final int crop_y = crop.top;
        final int crop_width = crop.width();
        final int crop_height = crop.height();

        writer.configure(width, height,
                crop_x, crop_y, crop_width, crop_height,
                ImageFormat.NV21, color_range.value);

        data.width = crop.width();
        data.height = crop.height();

        // postRotate below acts on the matrix returned here from the source's display matrix.
        final Matrix matrix = _VideoSource.getDisplayMatrix(data.getDisplayMatrix());

        if (mNeedRotation) {
            matrix.postRotate(this._Rotation, data.width / 2, data.height / 2);
        }
    }

    /**
     * Preview path: limit and progress listener go on the source, and its VideoWriter is
     * configured before being attached.
     */
    private void assemblePreviewRecorder(RecorderTask task, Clip clip){
        VideoWriter videoWriter = new VideoWriter(task);
        _VideoSource.setDurationLimit(this._DurationLimit);
        _VideoSource.setProgressListener(mRecordProgressListener);
        configureVideo(videoWriter, clip);
        _VideoSource.setVideoWriter(videoWriter);
    }

    /**
     * No writer is made here; startRecord creates the PacketWriter when it starts mRecorder. Size
     * and display matrix are copied from the recorder.
     */
    private void assembleMediaCodecRecorder(RecorderTask task, Clip clip) {
        clip.width = mRecorder.getWidth();
        clip.height = mRecorder.getHeight();
        clip.getDisplayMatrix().set(mRecorder.getDisplayMatrix());
        if (mNeedRotation) {
            clip.getDisplayMatrix().postRotate(this._Rotation,clip.width / 2, clip.height / 2);
        }
        mRecorder.setDurationLimit(this._DurationLimit);
        mRecorder.setProgressListener(mRecordProgressListener);
    }

    /**
     * The audio writer gets the same duration limit as the video side.
     */
    private void assembleAudioRecorder(RecorderTask task) {
        final AudioWriter audioWriter =  new AudioWriter (task);
        audioWriter.setDurationLimit(this._DurationLimit);
        audioWriter.configure(_AudioSource.getSampleRate(), _AudioSource.getChannelCount());

        _AudioSource.setAudioWriter (audioWriter);
    }

    /**
     * Audio is always required. In MediaCodec mode a recorder must be set; otherwise a missing
     * preview source does not block, but a set one must report ready.
     */
    private boolean isReady () {
        boolean isReady = true;
        if (this._AudioSource == null) {
            isReady = false;
        }

        if (mIsMediaCodec) {
            if (mRecorder == null) {
                isReady = false;
            }
        } else {
            if (this._VideoSource != null && !_VideoSource.isReady()) {
                isReady = false;
            }
        }
        return isReady;
    }
    public void onDestroy() {
        _RecorderTaskManager.release ();
    }


    public interface OnFeedbackListener {
        /**
         * Called to update the duration, in milli(10^-3) seconds, has been recorded during recording.
         */
        public void onProgress(Recorder9 recorder, long duration);
        /**
         * Called on an error happened.
         */
        public void onError(Recorder9 recorder, Throwable error);
        /**
         *  Called on the recording duration has reached the limit.
         */
        public void onLimitReached(Recorder9 recorder, long duration);

        public void OnCompletion (Recorder9 recorder);

        public void OnRecorderTaskCompletion (Recorder9 recorder, RecorderTask task);

    }
    
    public void join() {
        _RecorderTaskManager.join ();
    }
    
    private ProgressIndicator.ProgressListener mRecordProgressListener = new ProgressIndicator.ProgressListener() {
        @Override
        public void onProgress(long time_stamp) {
            // The timestamp is narrowed to int to fit arg1, then delivered on the Handler's thread
            // as the recorded duration.
            _Handler.obtainMessage(WHAT_VIDEO_PROGRESS, (int) time_stamp, 0).sendToTarget();
        }

        @Override
        public void onLimitReached() {
            _Handler.obtainMessage(WHAT_RECORDER_DURATION_LIMIT).sendToTarget();
        }
    };

    private static final int WHAT_VIDEO_PROGRESS = 1;
    private static final int WHAT_RECORDER_DURATION_LIMIT = 2;
    private static final int WHAT_RECORDER_ERROR = 4;


    private String _OutputPath;
    private String mFormat;
    /**
     * In milliseconds when set through setDurationLimitNano; setDurationLimit stores its value
     * unconverted.
     */
    private long _DurationLimit;
    /**
     * Sets the output path and format
     */
    public void setOutputPath(String path,String format) {
        _OutputPath = path;
        mFormat = format;
    }
    
    @Deprecated
    public void setDurationLimit(long duration) {
        _DurationLimit = duration;
    }
    public void setDurationLimitNano(long duration_nano){
        // E.g. 15_000_000_000 ns becomes 15000.
        _DurationLimit = TimeUnit.NANOSECONDS.toMillis(duration_nano);
    }
    
    private RecorderTaskManager.OnCompletionListener _RecorderTaskCompletionListener
    = new RecorderTaskManager.OnCompletionListener() {

        @Override
        public void onCompletion(RecorderTaskManager manager) {
            Recorder9.this._FeedbackListener.OnCompletion (Recorder9.this);
        }

        @Override
        public void onRecorderTaskError(RecorderTask writer, int code) {
            // The task and error code are not forwarded; the listener receives a null Throwable.
            Recorder9.this._FeedbackListener.onError (Recorder9.this, null);
        }

        @Override
        public void onRecorderTaskCompletion(RecorderTask task) {
            Recorder9.this._FeedbackListener.OnRecorderTaskCompletion (Recorder9.this, task);
        }
    };
    
    private final Handler.Callback _StateCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case WHAT_VIDEO_PROGRESS:
                long duration_ms = msg.arg1;
                _FeedbackListener.onProgress(Recorder9.this, duration_ms);
                break;
            case WHAT_RECORDER_DURATION_LIMIT:
                // The limit event carries no duration; 0 is always passed.
                _FeedbackListener.onLimitReached(Recorder9.this, 0L);
                break;
            }
            return false;
        }
    };

    /**
     * Bound to the Looper of the thread constructing Recorder9. _StateCallback is declared above,
     * so it is already set when this initialiser runs.
     */
    private final Handler _Handler = new Handler(_StateCallback);
}
