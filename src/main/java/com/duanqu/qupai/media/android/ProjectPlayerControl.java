/*
 * Runs a ProjectPlayer only while three conditions hold: the host is visible, the screen is
 * resumed, and a start has been requested. onResume, setVisible(true) and start each try to begin
 * playback, which succeeds only when all three hold. Pausing, hiding or stopping halts the player
 * and detaches the progress callback. The lifecycle calls map onto realize, unrealize and dispose
 * of the player and host.
 */
package com.duanqu.qupai.media.android;

import com.duanqu.qupai.stage.android.StageHost;

import java.io.File;

public class ProjectPlayerControl {

    private final StageHost _Host;
    private final ProjectPlayer _Impl;

    private boolean _Visible = true;
    private boolean _Resumed;
    private boolean _StartRequested;
    private ProjectPlayer.OnProgressCallback _ProgressCallback;

    public ProjectPlayerControl(StageHost host) {
        _Host = host;
        _Impl = new ProjectPlayer(_Host);
    }
    
    public void onResume() {
        _Resumed = true;
        internalStart();
    }
    public void onPause() {
        internalStop();
        // _StartRequested is kept, so the next onResume resumes playback from the player's current
        // position.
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
        _Host.dispose();
    }

    public void setVisible(boolean visible) {
        // Assigns and tests in one step; hiding stops the player but keeps the start request.
        if ((_Visible = visible)) {
            internalStart();
        } else {
            internalStop();
        }
    }

    public void start() {
        _StartRequested = true;
        internalStart();
    }
    public void startAt(float time) {
        _Impl.seek(time);
        // The player's start seeks to its current time again, so startAt begins playback from the
        // given time.
        start();
    }
    public void startAtNano(long time_nano) {
        _Impl.seekNano(time_nano);
        start();
    }
    public  void seek(float time) {
        _Impl.seek(time);
    }
    public  void seekNano(long time_nano) {
        _Impl.seekNano(time_nano);
    }
    public void stopAt(float time) {
        // Stopping first means the seek runs while not started, so it lays out one frame at that
        // time without resuming.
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
    private void internalStart() {
        if (_Visible && _Resumed && _StartRequested) {

            // The callback is reattached on every start because internalStop clears it from the
            // player.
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

    public void setContent(String video_content,
                           String audio_content,
                           String base_url)
    {
        // Loading new content stops the player but leaves _StartRequested set, so a later start,
        // resume or visibility change plays the new content.
        _Impl.stop();
        _Impl.setContent(video_content, audio_content, base_url);
    }

    public void update(File video_file,File audio_file){
        _Impl.stop();
        // A missing file becomes a null path, and a null audio path makes the player treat the
        // content as silent.
        String video_path = (video_file == null)?null:video_file.getAbsolutePath();
        String audio_path = (audio_file == null)?null:audio_file.getAbsolutePath();
        _Impl.setSource( video_path,audio_path );
    }

}
