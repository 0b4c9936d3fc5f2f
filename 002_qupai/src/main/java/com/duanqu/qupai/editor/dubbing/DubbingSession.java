/*
 * Records a voice-over while the project plays, and turns each take into a clip on a separate
 * audio track. Audio capture feeds the recorder, and each start and stop pair appends one clip to
 * the track named "dubbing". Calling save adds that track to the project. Playback progress is
 * stored in _ProgressNano, which sets both where the next take starts and how long it may run. The
 * host must call setBinding before recording starts and must forward the lifecycle calls, so that
 * onResume reloads the scene and recreates capture and onPause releases it. Amplitude readings
 * from capture are posted through a Handler to the binding.
 */
package com.duanqu.qupai.editor.dubbing;

import android.os.Handler;
import android.os.Message;

import com.duanqu.qupai.dagger.PerFragment;
import com.duanqu.qupai.editor.ProjectClient;
import com.duanqu.qupai.media.ACaptureDevice;
import com.duanqu.qupai.media.AudioCapture;
import com.duanqu.qupai.media.Recorder9;
import com.duanqu.qupai.media.android.ProjectPlayer;
import com.duanqu.qupai.media.android.ProjectPlayerControl;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.Track;
import com.duanqu.qupai.project.UIMode;
import com.duanqu.qupai.recorder.RecorderTask;
import com.duanqu.qupai.stage.SceneFactory;

import java.io.File;

import javax.inject.Inject;

@PerFragment
class DubbingSession implements ProjectPlayer.OnProgressCallback,
        ACaptureDevice.Callback {

    /**
     * The recorder pulls its audio from _AudioCapture, which is wired up in the constructor, and
     * writes each take to a new project file.
     */
    private final Recorder9 _Recorder = new Recorder9();

    private final AudioCapture _AudioCapture = new AudioCapture();

    private final ProjectPlayerControl _Player;

    private final ProjectClient _Client;

    private final ProjectConnection _Connection;

    private final Track _Track;

    private boolean _Recording;

    /**
     * Last playback position in nanoseconds; it is the start point of the next take and the point
     * playback returns to in onResume.
     */
    private long _ProgressNano;

    private final Handler _Handler;

    private DubbingSessionClient _SessionCient;

    private DubbingBinding _Binding;

    private OnProgressChangeListener _OnProgressChangeListener;

    @Inject
    public DubbingSession(DubbingSessionClient session_client, ProjectClient client,
                          ProjectPlayerControl player) {
        _Player = player;
        _Player.setOnProgressCallback(this);
        _Player.getImpl().setRepeat(false);
        _SessionCient = session_client;
        session_client.setSession(this);
        _Client = client;
        _Connection = client.getConnection();
        _AudioCapture.setCallback(this);
        // The listener reads _Handler only when it fires, so it relies on the Handler assignment
        // further down in this constructor having run first.
        _AudioCapture.setOnAmplitudeChangeListener(new AudioCapture.OnAmplitudeChangeListener() {
            @Override
            public void onAmplitudeChange(AudioCapture capture, int value) {
                _Handler.obtainMessage(WHAT_AMPLITUDE_CHANGE, value, 0, DubbingSession.this).sendToTarget();
            }
        });
        _Recorder.setAudioSource(_AudioCapture);
        _Recorder.setFeedbackListener(_OnFeedbackListener);
        // A Handler built without a Looper binds to the constructing thread, so amplitude updates
        // reach the binding on that thread whatever thread capture reports from.
        _Handler = new Handler(CALLBACK);

        _Track = new Track();
        _Track.setVolume(1f);
        _Track.id = "dubbing";
    }


    public ProjectClient getProjectClient() {
        return _Client;
    }

    public DubbingSessionClient getClient() {
        return _SessionCient;
    }

    public void setBinding(DubbingBinding binding) {
        _Binding = binding;
    }

    public void onStart() {
        _Client.onStart();
    }

    public void onResume() {
        // Calling the change listener directly rebuilds the scene file and reloads the player even
        // when no project change was reported; it returns early if the client has no project yet.
        _ProjectOnChangeListener.onChange(_Client, 0);
        _AudioCapture.create();
        _Player.seekNano(_ProgressNano);
    }

    public void onPause() {
        _AudioCapture.destroy();
    }


    public void onDestroy() {
        _Client.onDestroy();
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        _OnProgressChangeListener = listener;
    }

    /**
     * Adds the dubbing track to the project, clears the client's audio mix by passing null, and
     * saves in editor mode.
     */
    public void save() {
        Project project = _Connection.getProject();
        project.addTrack(_Track);
        _Client.setAudioMix(null);
        _Connection.saveProject(UIMode.EDITOR);
    }


    public void startRecord() {
        if (_Recording) return;

        // A null file aborts before any state changes, so _Recording stays false and the binding
        // is not notified.
        final File new_file = _Connection.newFile(_Track, ".mov");

        if (null == new_file) return;

        _Recorder.setOutputPath(new_file.getPath());
        final long duration_nano = _Connection.getProject().getDurationNano();
        // A take may run only for the project time left after the current position; for example, a
        // 15 s project at 6 s progress gives a 9 s limit, expressed in nanoseconds.
        _Recorder.setDurationLimitNano(duration_nano - _ProgressNano);
        // The recorder is started before the player, and a null clip from it leaves the session
        // idle with playback untouched.
        _CurrentClip = _Recorder.startRecord();

        if (null == _CurrentClip) return;


        _Recording = true;

        _Player.startAtNano(_ProgressNano);

        _Binding.onRecorderStart();
    }

    public void stopRecord() {
        if (!_Recording) return;

        _Player.stop();

        _Recorder.stopRecord();

        _Recording = false;

        // The clip length comes from the recorder after it stops, in milliseconds, so it reflects
        // how long the take actually ran rather than the limit.
        _CurrentClip.setDurationMilli(_Recorder.getClipDuration());

        _Track.addClip(_CurrentClip);
        _CurrentClip = null;

        _Binding.onRecorderStop();
    }

    @Override
    public void onProgress(ProjectPlayer stage, long time_nano) {
        _ProgressNano = time_nano;

        if (null != _OnProgressChangeListener)
            _OnProgressChangeListener.onProgressChange(this, _ProgressNano);
    }

    @Override
    public void onCallback(ACaptureDevice capture, int ret) {

    }

    public long getDurationNano() {
        return _Client.getProject().getDurationNano();
    }

    /**
     * Latches to true on the first limit callback; no method in this class sets it back to false.
     */
    private boolean _DurationLimitReached = false;

    public boolean isDurationLimitReached() {
        return _DurationLimitReached;
    }

    public boolean isDubbed() {
        return !_Track.isEmpty();
    }

    private static final int WHAT_AMPLITUDE_CHANGE = 1;

    /**
     * The callback is static and shared, so every message carries its session in msg.obj. Messages
     * with other what values are consumed without any action.
     */
    private static final Handler.Callback CALLBACK = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            final DubbingSession $this = (DubbingSession) msg.obj;

            switch (msg.what) {
                case WHAT_AMPLITUDE_CHANGE:
                    $this.dispatchAmplitudeChange(msg.arg1);
                    break;
            }

            return true;
        }
    };

    private void dispatchAmplitudeChange(int amplitude) {

        _Binding.onAmplitudeChange(amplitude);

    }

    private final Recorder9.OnFeedbackListener _OnFeedbackListener =
            new Recorder9.OnFeedbackListener() {
                @Override
                public void onLimitReached(Recorder9 rec, long size) {
                    if (_DurationLimitReached) return;

                    _DurationLimitReached = true;
                }

                @Override
                public void onProgress(Recorder9 rec, long size) {
                }

                @Override
                public void OnRecorderTaskCompletion(Recorder9 rec, RecorderTask task) {
                }

                @Override
                public void OnCompletion(Recorder9 rec) {
                    _SessionCient.onRecorderCompleted();
                }

                @Override
                public void onError(Recorder9 rec, Throwable ex) {
                }
            };

    private Clip _CurrentClip;

    private final ProjectClient.OnChangeListener _ProjectOnChangeListener =
            new ProjectClient.OnChangeListener() {
                @Override
                public void onChange(ProjectClient client, int what) {
                    if (!client.hasProject()) return;
                    SceneFactory.SceneOptions scene_opt = _Client.newSceneOptions();
                    // The value 7 is passed to the scene options unchanged before the scene is
                    // written to "scene-dubbing.json" and loaded into the player.
                    scene_opt.flags = 7;
                    final File video = _Client.writeScene(
                            scene_opt, "scene-dubbing.json");
                    _Player.update(video, null);
                }
            };

    public interface OnProgressChangeListener {
        void onProgressChange(DubbingSession $this, long progress_nano);
    }
}
