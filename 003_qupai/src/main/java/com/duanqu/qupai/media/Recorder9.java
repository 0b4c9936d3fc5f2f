/*
 * Drives one recording clip at a time by wiring a video source and an audio capture to writers
 * that feed a RecorderTask created per clip, and tracks an IDLE or STARTED state. startRecord
 * builds the writers, starts the task and the sources, and returns a Clip holding size, display
 * matrix and output path. When MediaCodec mode is on, startRecord2 does the same with a
 * MediaCodecRecorder and a PacketWriter for video. stopRecord writes end-of-stream to each writer
 * and records the clip duration. Progress and limit events are posted to a Handler and delivered
 * to the OnFeedbackListener, while task completion and errors are forwarded straight from the
 * RecorderTaskManager.
 */
package com.duanqu.qupai.media;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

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

/**
 *
 * multiple provider controller
 *
 * 这个类是录制的核心类，负责管理流程
 */
public class Recorder9
{
    public final static String TAG  = "Recorder9";

    /**
     * 视频源
     */
    private PreviewSource9   _VideoSource;

    /**
     * 音频源
     */
    private AudioCapture     _AudioSource;

    /**
     * Receives every progress, limit, completion and error callback, and it is dereferenced
     * without a null check, so it must be set before recording starts.
     */
    private OnFeedbackListener _FeedbackListener;
    /**
     * Created once in the constructor, with its completion listener attached before any task
     * exists; each start path adds a new task to it.
     */
    private RecorderTaskManager _RecorderTaskManager;

    /**
     * 视频源录屏
     */
    MediaCodecRecorder mRecorder = null;

    /**
     * When true, startRecord and stopRecord delegate to startRecord2 and stopRecorder2, and the
     * PreviewSource9 path is skipped.
     */
    private boolean mIsMediaCodec = false;

    /**
     * Set by enableRotation; when false, configureVideo leaves the source's display matrix
     * unrotated.
     */
    private boolean mNeedRotation = true;

    public void setFeedbackListener(OnFeedbackListener l)
    {
        _FeedbackListener = l;
    }

    public void setVideoSource(PreviewSource9 source)
    {
        _VideoSource = source;
    }

    public void setAudioSource(AudioCapture source)
    {
        _AudioSource = source;

    }

    public void setRecorder(MediaCodecRecorder recorder) {
        mRecorder = recorder;
    }

    public void enableMediaCodec(boolean b) {
        mIsMediaCodec = b;
    }

    public Recorder9()
    {
        _RecorderTaskManager = new RecorderTaskManager();
        // Field initializers run before this body, so the anonymous listener declared further down
        // already exists when it is registered here.
        _RecorderTaskManager.setOnCompletionListener(_RecorderTaskCompletionListener);
    }

    /**
     * 是否需要对输出进行旋转
     * @param b
     */
    public void enableRotation(boolean b) {
        mNeedRotation = b;
    }


    /**
     * 录制状态
     */
    private RecorderSession.State _State = RecorderSession.State.IDLE;
    public RecorderSession.State getState() {
        return _State;
    }
    private void setState(RecorderSession.State state) {
        _State = state;
    }

    public boolean isPublishCompleted()
    {
        return _RecorderTaskManager.isCompleted();
    }

    /**
     * Degrees passed to Matrix.postRotate around the clip centre when the Clip's display matrix is
     * built.
     */
    private int _Rotation;

    public void setVideoRotation(int rotation)
    {
        _Rotation = rotation;
    }

    /**
     * 记录当前录制的时长
     */
    private long _ClipDuration;

    /**
     * 录制的时长
     */
    public long getClipDuration() {
        return _ClipDuration;
    }

    /**
     * 开始录制，内部流程
     */
    public Clip startRecord() {

        // A second start without a stopRecord in between trips this assertion; it runs before the
        // MediaCodec branch, so it covers both pipelines.
        Assert.assertEquals(RecorderSession.State.IDLE, _State);

        if (mIsMediaCodec) {
            //使用MediaCodec录制
            return startRecord2();
        }

        // Video is optional, and with no video source the clip is audio only; a source that exists
        // but is not ready aborts with null before any task is created.
        if(_VideoSource != null)
        {
            if (!_VideoSource.isReady()) {
                return null;
            }
        }

        // Audio is required on this path; a null return means nothing was started and the state
        // stays IDLE.
        if(_AudioSource == null) return null;


        /**
         * 创建录制任务
         */
        RecorderTask task = _RecorderTaskManager.addRecorderTask();

        // setOutputPath must have been called beforehand; the path and format are handed to the
        // task unchanged.
        task.setOutPut(_OutputPath, mFormat);

        Clip data = new Clip();


        VideoWriter videoWriter = null;
        if(_VideoSource != null)
        {
            videoWriter = new VideoWriter(task);

            // The video source enforces the limit itself and reports through
            // mRecordProgressListener, which posts to _Handler.
            _VideoSource.setDurationLimit(_DurationLimit);

            _VideoSource.setProgressListener(mRecordProgressListener);

            if(! configureVideo(videoWriter , data)) return null;
        }

        AudioWriter audioWriter = null;

        if(_AudioSource != null)
        {
            audioWriter = new AudioWriter(task);

            audioWriter.setDurationLimit(_DurationLimit);

            // With no video source, the audio writer takes over progress and limit notification by
            // posting to the same Handler.
            if(_VideoSource == null)
            {
                /** Use audio Writer notify. */
                audioWriter.setHandler(_Handler);
            }//if

            configureAudio(audioWriter);
        }//if

        // Writers are attached to the sources before anything starts; stopRecord later fetches
        // them back from the sources instead of keeping its own references.
        if(videoWriter!= null)
            _VideoSource.setVideoWriter(videoWriter);

        if(audioWriter!= null)
            _AudioSource.setAudioWriter(audioWriter);


        /**
         *  数据填充
         */
        data.src = _OutputPath;

        // Start order is task, then audio, then video capture; stopRecord stops video first, then
        // audio.
        task.start();

        if(_AudioSource != null)
            _AudioSource.start();

        if(_VideoSource != null)
            _VideoSource.start();

        setState(RecorderSession.State.STARTED);

        return data;
    }

    /**
     * 停止录制
     * 1.停止VideoSource, 结束视频 writer
     * 2.停止AudioCapture, 结束音频 writer
     */
    public void stopRecord() {

        // The MediaCodec branch is checked before the state assertion, so stopRecorder2 runs even
        // when no recording is active.
        if (mIsMediaCodec) {
            stopRecorder2();
            return;
        }

        Assert.assertEquals(RecorderSession.State.STARTED, _State);

        VideoWriter video_Writer = null;

        if(_VideoSource != null)
        {
            // The source is stopped before its writer gets writeEOS and dispose, and the writer is
            // then detached so the next startRecord can attach a fresh one.
            _VideoSource.stop();

            video_Writer = _VideoSource.getVideoWriter();

            if(video_Writer != null) {

                video_Writer.writeEOS();

                video_Writer.dispose();
            }//if

            _VideoSource.setVideoWriter(null);
        }//if

        AudioWriter audio_writer = null;

        if(_AudioSource != null)
        {
            _AudioSource.stop();

            audio_writer = _AudioSource.getAudioWriter();

            if(audio_writer != null) {
                audio_writer.writeEOS();

                audio_writer.dispose();
            }//if

            _AudioSource.setAudioWriter(null);
        }//if

        // Drops progress or limit messages still queued, so the listener sees none from this clip
        // after it has stopped.
        _Handler.removeMessages(WHAT_VIDEO_PROGRESS);

        _Handler.removeMessages(WHAT_RECORDER_DURATION_LIMIT);

        // With video, the source's own duration is used; an audio-only clip uses the audio
        // writer's milliseconds; with neither, it stays 0.
        long duration = 0;

        //赋值：总时长
        if(video_Writer != null)
        {
            duration = _VideoSource.getDuration();
        }//if
        else if(audio_writer != null)
        {
            duration = audio_writer.getDurationMilli();
        }//if

        Log.i(TAG,"Limit time: " + _DurationLimit +"return duration: " + duration);
        // Logs the difference from the limit: for example, a 15200 ms clip with a 15000 ms limit
        // logs 200.
        Log.i(TAG,"Min time : " +(duration - _DurationLimit));

        _ClipDuration = duration;

        setState(RecorderSession.State.IDLE);

    }

    private boolean configureVideo(VideoWriter writer, Clip data)
    {
        int src_width = _VideoSource.getWidth();

        int src_height = _VideoSource.getHeight();

        // The device-specific colour range comes from the quirk table, and its value is passed to
        // the writer.
        ColorRange color_range = (ColorRange) QuirksStorage.get(Quirk.CAMERA_COLOR_RANGE);

        Rect crop = _VideoSource.getDataCrop();

        writer.configure(
                src_width, src_height, // camera output size.
                crop.left, crop.top, crop.width(), crop.height(), // crop rect
                17, color_range.value); // 17: NV21

        //宽高为裁剪后的宽高.
        data.width = crop.width();
        data.height = crop.height();
        //源和目标的矩阵转换
        Matrix matrix = _VideoSource.getDisplayMatrix(data.getDisplayMatrix());

        // The pivot is the centre of the cropped frame, using integer halves: a 480x360 crop
        // rotates about (240, 180), and a width of 481 would also give 240.
        if (mNeedRotation) {
            //对结果进行旋转, 以中心为旋转点
            matrix.postRotate(_Rotation, data.width / 2, data.height / 2);
        }

        return true;
    }


    /**
     * 开始录制，内部流程
     */
    public Clip startRecord2() {

        // Needs both a MediaCodecRecorder and an audio source; startRecord asserts the IDLE state
        // before delegating, but a direct call skips that check.
        if(mRecorder == null) return null;

        if(_AudioSource == null) return null;


        /**
         * 创建录制任务
         */
        RecorderTask task = _RecorderTaskManager.addRecorderTask();
        task.setOutPut(_OutputPath, mFormat);


        /**
         * Clip 记录视频的宽高和显示矩阵
         */
        Clip data = new Clip();

        // Size and display matrix come from the recorder rather than from a crop, and the rotation
        // below is applied whatever enableRotation says.
        data.width = mRecorder.getWidth();
        data.height = mRecorder.getHeight();
        data.getDisplayMatrix().set(mRecorder.getDisplayMatrix());

        // 以中心为旋转点进行旋转
        data.getDisplayMatrix().postRotate(_Rotation, data.width / 2, data.height / 2);


        /**
         * 配置 Muxer
         */
        AudioWriter audioWriter = new AudioWriter(task);
        // The same limit goes to the audio writer and to the recorder, which reports progress and
        // the limit through mRecordProgressListener.
        audioWriter.setDurationLimit(_DurationLimit);
        configureAudio(audioWriter); //音频格式.

        /**
         *配置 Recorder
         */

        mRecorder.setDurationLimit(_DurationLimit);

        mRecorder.setProgressListener(mRecordProgressListener);

        /** 把Muxer设置给 Audio  */
        _AudioSource.setAudioWriter(audioWriter);


        /**
         *  数据填充
         */
        data.src = _OutputPath;

        // Audio starts before video here; the recorder writes encoded packets into the same task
        // through a PacketWriter.
        _AudioSource.start();

        PacketWriter video_writer = new PacketWriter(task);

        mRecorder.start(video_writer);

        setState(RecorderSession.State.STARTED);

        return data;
    }

    /**
     * Tears down whatever the state: the recorder is stopped and its duration becomes the clip
     * duration, then the audio writer is finished the same way as in stopRecord.
     */
    public void stopRecorder2() {

        /**
         * 停止录制
         */
        if (mRecorder != null) {
            mRecorder.stop();
            _ClipDuration =  mRecorder.getDuration();
        }

        AudioWriter audio_writer = null;

        if(_AudioSource != null)
        {
            _AudioSource.stop();

            audio_writer = _AudioSource.getAudioWriter();

            if(audio_writer != null) {
                audio_writer.writeEOS();
                audio_writer.dispose();
            }//if

            _AudioSource.setAudioWriter(null);
        }//if


        _Handler.removeMessages(WHAT_VIDEO_PROGRESS);

        _Handler.removeMessages(WHAT_RECORDER_DURATION_LIMIT);

        Log.i(TAG,"Limit time: " + _DurationLimit +"return duration: " + _ClipDuration);
        Log.i(TAG,"Min time : " +(_ClipDuration - _DurationLimit));

        setState(RecorderSession.State.IDLE);

    }

    /**
     * Both start paths configure the audio writer from the capture's own sample rate and channel
     * count.
     */
    private void configureAudio(AudioWriter audioWriter)
    {
        audioWriter.configure(
                _AudioSource.getSampleRate(),
                _AudioSource.getChannelCount()
        );
    }

    public void onDestroy()
    {
        _RecorderTaskManager.release();
    }

    public void join()
    {
        _RecorderTaskManager.join();
    }


    private String _OutputPath; //输出的文件路径
    private String mFormat;     //输出的文件格式

    public void setOutputPath(String path, String fmt){

        _OutputPath = path;
        mFormat = fmt;
    }

    /**
     * Stores the value unchanged in the same field that setDurationLimitNano fills with
     * milliseconds, so callers must already pass milliseconds.
     */
    @Deprecated
    public void setDurationLimit(long time) {
        _DurationLimit = time;
    }
    /**
     * time in nanoseconds, stored as milliseconds
     */
    public void setDurationLimitNano(long time) {
        // For example, 15_000_000_000 ns becomes 15000 ms; TimeUnit truncates, so 1_999_999 ns
        // becomes 1 ms.
        _DurationLimit = TimeUnit.NANOSECONDS.toMillis(time);
    }


    private RecorderTaskManager.OnCompletionListener _RecorderTaskCompletionListener
            = new RecorderTaskManager.OnCompletionListener()
    {
        @Override
        public void onCompletion(RecorderTaskManager mgr)
        {
            // Manager-level completion, separate from the per-task completion below, which also
            // hands over the finished task.
            _FeedbackListener.OnCompletion(Recorder9.this);
        }



        @Override
        public void onRecorderTaskError(RecorderTask task , int err)
        {
            // The error code is not passed on; the listener receives a null Throwable.
            _FeedbackListener.onError(Recorder9.this, null);
        }

        @Override
        public void onRecorderTaskCompletion(RecorderTask task)
        {
            _FeedbackListener.OnRecorderTaskCompletion(Recorder9.this , task);
        }
    };


    //message id
    private static final int WHAT_VIDEO_PROGRESS   = 1;
    private static final int WHAT_RECORDER_DURATION_LIMIT = 2;
    private static final int WHAT_RECORDER_ERROR   = 4;

    private long   _DurationLimit;

    private final ProgressIndicator.ProgressListener mRecordProgressListener
            = new ProgressIndicator.ProgressListener()
    {
        @Override
        public void onProgress(long stamp)
        {

            // The stamp travels in arg1, narrowed to int, and the Handler callback widens it back
            // to long.
            _Handler.obtainMessage(WHAT_VIDEO_PROGRESS, (int) stamp, 0).sendToTarget();
        }



        @Override
        public void onLimitReached()
        {
            // Delivered to the listener as onLimitReached with time 0; nothing here stops the
            // recording, so the listener decides what to do.
            _Handler.obtainMessage(WHAT_RECORDER_DURATION_LIMIT).sendToTarget();
        }
    };


    private final Handler.Callback _StateCallback
            = new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message m)
        {
            switch (m.what) {
                case WHAT_VIDEO_PROGRESS:
                    long duration_ms = m.arg1;
                    _FeedbackListener.onProgress(Recorder9.this, duration_ms);
                    break;

                case WHAT_RECORDER_DURATION_LIMIT:
                    _FeedbackListener.onLimitReached(Recorder9.this, 0);

                    break;
                case WHAT_RECORDER_ERROR:
                    break;
            }
            // Returning false lets the Handler also run its own handleMessage, which does nothing
            // because it is not overridden.
            return false;
        }
    };

    /**
     * Declared after _StateCallback, so that callback is already set when this initializer runs;
     * with no Looper argument, it binds to the Looper of the thread constructing Recorder9, which
     * must have one.
     */
    private final Handler _Handler = new Handler(_StateCallback);


    /**
     * onProgress and onLimitReached arrive through _Handler; the completion and error methods are
     * called directly from the RecorderTaskManager listener.
     */
    public interface OnFeedbackListener
    {
        public void OnCompletion(Recorder9 recorder);

        public void OnRecorderTaskCompletion(Recorder9 recorder, RecorderTask task);

        public void onError(Recorder9 recorder, Throwable error);

        public void onProgress(Recorder9 recorder, long time);

        public void onLimitReached(Recorder9 recorder, long time);
    }
}
