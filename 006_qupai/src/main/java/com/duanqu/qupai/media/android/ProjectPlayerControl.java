/*
 * Gates a ProjectPlayer on three flags set by the lifecycle, by visibility and by explicit start
 * and stop calls. Playback runs only while visible, resumed and start-requested are all true. Any
 * of them turning off stops the player and detaches the progress callback, and turning one back on
 * retries the start. Lifecycle onStart, onStop and onDestroy map to realize, unrealize and
 * dispose.
 */
package com.duanqu.qupai.media.android;

import java.io.File;

public class ProjectPlayerControl {

    private boolean _Visible = true;

    private boolean _Resumed;

    private boolean _StartRequested;

    private final ProjectPlayer _Impl;

    private ProjectPlayer.OnProgressCallback _ProgressCallback;

    public ProjectPlayerControl() {
        _Impl = new ProjectPlayer();
    }

    public void onResume() {
        _Resumed = true;
        internalStart();
    }

    public void onPause() {
        internalStop();
        _Resumed = false;
    }

    public void onStart() {
        _Impl.realize();
    }

    public void onStop() {
        _Impl.unrealize();
    }

    public void onDestroy() {
        _Impl.dispose();
    }

    public void setVisible(boolean value) {
        _Visible = value;

        if (value) {
            internalStart();
        }
        else {
            internalStop();
        }
    }

    public void start() {
        _StartRequested = true;
        internalStart();
    }

    public void startAt(float time) {
        _Impl.seek(time);
        start();
    }

    public void startAtNano(long time_nano) {
        _Impl.seekNano(time_nano);
        start();
    }

    public void seek(float time) {
        _Impl.seek(time);
    }

    public void seekNano(long time_nano) {
        _Impl.seekNano(time_nano);
    }

    /**
     * Stopping before seeking means the seek runs while the player is not started, so it shows the
     * frame at that time without playing on.
     */
    public void stopAt(float time) {
        stop();
        _Impl.seek(time);
    }

    public void stopAtNano(long time_nano) {
        stop();
        _Impl.seekNano(time_nano);
    }

    public void stop() {
        internalStop();
        _StartRequested = false;
    }

    /**
     * The progress callback is attached only here and removed in internalStop, so the player
     * reports progress only between a successful start and the next stop.
     */
    private void internalStart() {
        if (_Visible && _Resumed && _StartRequested) {
            _Impl.setOnProgressCallback(_ProgressCallback);
            _Impl.start();
        }
    }

    private void internalStop() {
        _Impl.stop();
        _Impl.setOnProgressCallback(null);
    }

    public ProjectPlayer getImpl() {
        return _Impl;
    }

    public float getDuration() {
        return _Impl.getDuration();
    }

    public void setOnProgressCallback(ProjectPlayer.OnProgressCallback callback) {
        _ProgressCallback = callback;
    }

    /**
     * Stops the player but leaves the start-request flag as it is, so playback resumes only on the
     * next start, onResume or setVisible(true). A null file gives a null path, and a null audio
     * path leaves the player without audio.
     */
    public void update(File video_file, File audio_file) {
        _Impl.stop();

        String video_path = video_file == null ? null
                : video_file.getAbsolutePath();
        String audio_path = audio_file == null ? null
                : audio_file.getAbsolutePath();

        _Impl.setSource(video_path, audio_path);
    }

}
