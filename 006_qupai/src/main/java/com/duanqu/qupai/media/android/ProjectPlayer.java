/*
 * Plays a project by pairing a SurfaceStage, which renders video at a requested time, with an
 * AudioRenderer, using System.nanoTime as the playback clock. While the player is started, each
 * time the stage reports its layout ready, onUpdate computes the new time and requests the next
 * frame with the same callback, so playback advances frame by frame. The first report after a seek
 * also anchors the clock and activates audio. Seeking or stopping deactivates audio, so the clock
 * is re-anchored on the next layout.
 */
package com.duanqu.qupai.media.android;

import com.duanqu.qupai.graphics.android.SurfaceGlue;
import com.duanqu.qupai.media.TimeUnitUtil;
import com.duanqu.qupai.orch.android.AudioRenderer;
import com.duanqu.qupai.stage.android.SurfaceStage;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ProjectPlayer {

	public interface OnProgressCallback {
		void onProgress(ProjectPlayer self, long progress_nano);
	}

	private final SurfaceStage _Stage;

	private final AudioRenderer _Audio;

	public ProjectPlayer() {
		_Stage = new SurfaceStage();
		_Audio = new AudioRenderer();
	}

	public void setOnProgressCallback(OnProgressCallback value) {
		_Callback = value;
	}

	public SurfaceGlue getSurface() {
		return _Stage.getSurface();
	}

	public float getDuration() {
		return TimeUnitUtil.nanosToSeconds(_Duration);
	}

	private long _Duration;

    private boolean _HasAudio = false;

	public void setSource(@Nonnull String video, @Nullable String audio) {
		_Stage.setSource(video);
        if (audio != null) {
            _HasAudio = true;
            _Audio.setSource(audio);
        }
        else {
            _HasAudio = false;
        }

		_Duration = _Stage.getDurationNano();
	}


	public void realize() {
		_Stage.realize();
	}

	private OnProgressCallback _Callback;

	private boolean _AudioActive = false;

	private boolean _Started = false;

	private long _AudioStartTime;

	private long _CurrentTime;

	private final SurfaceStage.OnLayoutReadyCallback
			_OnLayoutReadyCallback = new SurfaceStage.OnLayoutReadyCallback() {

		@Override
		public void onLayoutReady(SurfaceStage stage) {
			// After a seek to 2 s, a layout ready at nanoTime T sets the start to T minus 2e9. At
			// T plus 0.5e9, onUpdate then gives 2.5 s.
			if (! _AudioActive) {
				_AudioActive = true;
				_AudioStartTime = System.nanoTime() - _CurrentTime;

                if (_HasAudio)
                    _Audio.setActive(true);
			}
			onUpdate();
		}
	};
	
	private boolean _Repeat = true;

	public void setRepeat(boolean v) {
		_Repeat = v;
	}
	
	public void start() {
		_Started = true;
		seekNano(_CurrentTime);
	}

	public void seekNano(long time_nano) {
		seek(TimeUnitUtil.nanosToSeconds(time_nano));
	}

	public void seek(float time) {
		_CurrentTime = TimeUnitUtil.secondsToNanos(time);

		_Audio.setActive(false);
		_AudioActive = false;

		// The layout callback is passed only when the player is started, so a stopped player shows
		// the frame at this time without advancing.
		_Stage.setTimeNano(_CurrentTime, _Started ? _OnLayoutReadyCallback : null);

		_Audio.setTime(time);

		if (_Callback != null)
			_Callback.onProgress(this, _CurrentTime);
	}

	public void stop() {
		_Stage.cancelLayout();
		_Audio.setActive(false);
		_AudioActive = false;

		_Started = false;
	}

	private void onUpdate() {
		_CurrentTime = System.nanoTime() - _AudioStartTime;
		// With repeat on, reaching the duration restarts from 0 through seek. With repeat off, the
		// time is clamped to the duration and frames keep being requested.
		if (_Repeat && _CurrentTime >= _Duration) {
			seek(0);
			return;
		}

		long current_time = Math.min(_CurrentTime, _Duration);

		_Stage.setTimeNano(current_time, _Started ? _OnLayoutReadyCallback : null);

		if (_Callback != null)
			_Callback.onProgress(this, current_time);
	}

	public void unrealize() {
		_Stage.unrealize();
	}

	public void dispose() {
		_Stage.dispose();
		_Audio.dispose();
	}

    public void setWeight(float weight) {
        _Audio.setWeight(weight);
    }

}
