/*
 * Plays a project by driving a SurfaceStage for video and an AudioRenderer for sound from one
 * clock. start and seek set the stage time and, while the player is started, register a
 * layout-ready callback. On the first layout after a seek, that callback re-anchors the clock and
 * turns on audio, then advances time from System.nanoTime on each layout and requests the next
 * one. Reaching the duration loops back to zero when repeat is on; otherwise the reported time is
 * clamped. Progress, in nanoseconds, goes to an optional OnProgressCallback.
 */
package com.duanqu.qupai.media.android;

import com.duanqu.qupai.graphics.android.SurfaceGlue;
import com.duanqu.qupai.media.TimeUnitUtil;
import com.duanqu.qupai.orch.android.AudioRenderer;
import com.duanqu.qupai.stage.android.StageHost;
import com.duanqu.qupai.stage.android.SurfaceStage;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ProjectPlayer {

    private final SurfaceStage _Stage;
    private final AudioRenderer _Audio = new AudioRenderer();

    private OnProgressCallback _Callback;

    public ProjectPlayer(StageHost host) {
        _Stage = new SurfaceStage(host);
    }

    public void setOnProgressCallback(OnProgressCallback callback) {
        _Callback = callback;
    }

    public SurfaceGlue getSurface() {
        return _Stage.getSurface();
    }

    /**
     * 视频时长
     */
    public float getDuration() {
        return TimeUnitUtil.nanosToSeconds(_Duration);
    }
    private boolean _HasAudio = false;
    public void setContent(@Nonnull String video_content, @Nullable String audio_content, @Nonnull String base_url) {
        _Stage.setContent(video_content, base_url);
        // Duration is taken from the stage in nanoseconds; the audio length is not considered.
        _Duration = _Stage.getDurationNano();
        // Without audio content, _HasAudio stays false and the renderer is never activated, though
        // seek and stop still reset it.
        if (audio_content != null) {
            _HasAudio = true;
            _Audio.setContent(audio_content);

        } else {
            _HasAudio = false;
        }
    }
    public void setSource(@Nonnull String video,@Nullable String audio) {

        _Stage.setSource(video);
        _Duration = _Stage.getDurationNano();


        if (audio != null) {
            _HasAudio = true;
            _Audio.setSource(audio);

        } else {
            _HasAudio = false;
        }
    }

    public void realize() {
        _Stage.realize();
    }

    /**
     * duration 视频时长
     * _CurrentTime 当前时长
     * _AudioStartTime
     */
    private long _AudioStartTime;
    private long _CurrentTime;
    private long _Duration;
    // bridge Audio && Video.
    private boolean _AudioActive = false;
    private boolean _Started = false;
    private final SurfaceStage.OnLayoutReadyCallback _OnLayoutReadyCallback
            = new SurfaceStage.OnLayoutReadyCallback() {
        @Override
        public void onLayoutReady(SurfaceStage display) {
            if (! _AudioActive) {
                _AudioActive = true;
                // Anchors the clock so elapsed time continues from the seek point: after a seek to
                // 2 s with layout ready at nanoTime T, the anchor is T minus 2e9, and a layout 0.5
                // s later gives 2.5 s.
                _AudioStartTime = System.nanoTime() - _CurrentTime;

                if(_HasAudio){
                    _Audio.setActive(true);
                }
            }
            // Each layout computes the next time and requests another layout with this same
            // callback, so playback keeps stepping until stop cancels it or _Started is false.
            onUpdate();
        }
    };


    /**
     * 是否重复播放
     */
    private boolean _Repeat = true;

    public void setRepeat(boolean value){
        _Repeat = value;
    }

    public void start() {

        _Started = true;
        // Restarting means seeking to the last position, which arms the layout callback now that
        // _Started is true.
        seekNano(_CurrentTime);
    }

    public void seekNano(long time_nano) {
        seek(TimeUnitUtil.nanosToSeconds(time_nano));
    }
    public void seek(float time) {

        _CurrentTime = TimeUnitUtil.secondsToNanos(time);

        // Audio is switched off and the clock marked unanchored so the next layout-ready
        // re-anchors at the new position; when not started, no callback is passed and only one
        // frame is laid out.
        _Audio.setActive(false);
        _AudioActive = false;

        _Stage.setTimeNano(_CurrentTime, _Started ? _OnLayoutReadyCallback : null);
        _Audio.setTime(time);

        if (_Callback != null) {
            _Callback.onProgress(this , _CurrentTime);
        }
    }


    public void stop(){
        _Stage.cancelLayout();
        _Audio.setActive(false);
        _AudioActive = false;
        _Started = false;
    }
    private void onUpdate() {

        _CurrentTime = System.nanoTime() - _AudioStartTime;

        // With repeat on, passing the end seeks to 0, which re-anchors the clock and restarts
        // audio on the next layout.
        if(_Repeat == true && _CurrentTime >= _Duration){
            seek(0f);
            return;
        }

        // clamp to duration
        long current_time = Math.min(_CurrentTime, _Duration);

        // Without repeat the time is clamped: with a 10 s duration and 10.3 s elapsed it reports
        // 10 s, and layouts keep being requested at that time while started.
        _Stage.setTimeNano(current_time, _Started ? _OnLayoutReadyCallback : null);
        if (_Callback != null) {
            _Callback.onProgress(this, current_time);
        }
    }

    public void unrealize() {
        _Stage.unrealize();
    }
    public void dispose() {
        _Stage.dispose();
        _Audio.dispose();
    }

    public void setWeight(float value){
        _Audio.setWeight(value);
    }
    public interface OnProgressCallback {
        void onProgress(ProjectPlayer player, long time);
    }
}
