/*
 * Pairs a MediaCodecRecorder for video with an AudioMediaCodecRecorder for AAC audio, so both
 * write packets into one RecorderTask against a shared start time. The expected order is
 * initVideoRecorder, startRecord, stopRecord, then release. startRecord makes fresh writers each
 * time, and stopRecord ends each with end-of-stream and drops it. The audio device is created in
 * the constructor and destroyed only in release.
 */
package com.duanqu.qupai.media;

import android.util.Log;

import com.duanqu.qupai.camera.MediaCodecRecorder;
import com.duanqu.qupai.recorder.AudioPacketWriter;
import com.duanqu.qupai.recorder.PacketWriter;
import com.duanqu.qupai.recorder.RecorderTask;
import com.duanqu.qupai.utils.ProgressIndicator;

public class LiveRecorder {

    private static final String TAG = "LiveRecorder";

    private PacketWriter mVideoWriter;
    private AudioPacketWriter mAudioWriter;

    private MediaCodecRecorder mVideoRecorder = null;
    private AudioMediaCodecRecorder mAudioRecorder = null;

    public LiveRecorder() {

        mVideoRecorder = new MediaCodecRecorder();
        // The audio settings are fixed here at 44100 Hz and 32000 bps.
        mAudioRecorder = new AudioMediaCodecRecorder(44100, 32000);
        mAudioRecorder.create();
    }

    public void initVideoRecorder(int width, int height, int frame_rate, int bit_rate, int iframe_interval) {
        mVideoRecorder.init(width, height, frame_rate, bit_rate, iframe_interval);
    }

    public MediaCodecRecorder getVideoRecorder() {
        return mVideoRecorder;
    }

    public void setProgressListener(ProgressIndicator.ProgressListener listener) {
        if (this.mVideoRecorder == null) {
            Log.e(TAG, "Please set video recorder first!");
            return;
        }
        mVideoRecorder.setProgressListener(listener);
    }

    private long mStartTime;

    public long getmStartTime() {
        return mStartTime;
    }

    public void startRecord(RecorderTask recorder_task) {
        mVideoWriter = new PacketWriter(recorder_task);
        mAudioWriter = new AudioPacketWriter(recorder_task);

        // A single microsecond timestamp is shared by both recorders so audio and video offsets
        // line up; the task starts only after both are running.
        mStartTime = System.nanoTime() / 1000;

        startAudioRecord(mStartTime);
        startVideoRecord(mStartTime);

        recorder_task.start();
    }

    public void stopRecord() {
        stopAudioRecord();
        stopVideoRecord();
    }

    public void release() {
        mAudioRecorder.destroy();
        mAudioRecorder.release();
        mVideoRecorder.release();
    }

    private void startAudioRecord(long start_time) {
        // The writer is given the generated AAC config bytes, not the codec's own config output.
        mAudioWriter.configure(mAudioRecorder.getSampleRate(), mAudioRecorder.getChannelCount(),
                mAudioRecorder.getAACExtraData());
        mAudioRecorder.setStartTime(start_time);
        mAudioRecorder.setAudioWriter(mAudioWriter);
        mAudioRecorder.start();
    }

    private void startVideoRecord(long start_time) {
        mVideoRecorder.start(mVideoWriter, start_time);
    }

    /**
     * Audio stops before video; the writers are nulled, so every startRecord must create new ones.
     */
    private void stopAudioRecord() {
        mAudioRecorder.stop();
        mAudioWriter.writeEOS();
        mAudioWriter = null;
    }

    private void stopVideoRecord() {
        mVideoRecorder.stop();
        mVideoWriter.writeEOS();
        mVideoWriter = null;
    }
}
