/*
 * Records a voice-over track while the project video plays. startRecord opens a new file for the
 * dubbing track and limits the recording to the time left after the current playback position. It
 * then starts the recorder and plays the project from that same position. stopRecord stops both
 * and appends the finished clip to the track, and save adds the track to the project. The player's
 * progress callback keeps _ProgressNano current, and microphone amplitude is passed through a
 * Handler to the binding. setBinding and onResume must run before recording.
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
class DubbingSession implements ProjectPlayer.OnProgressCallback, ACaptureDevice.Callback {

    /**
     * Writes captured audio to a file. The constructor sets its audio source to _AudioCapture and
     * sends its feedback events to _OnFeedbackListener.
     */
    private final Recorder9 _Recorder = new Recorder9();
    private final AudioCapture _AudioCapture = new AudioCapture();
    private final ProjectPlayerControl _Player;
    private final ProjectClient _Client;
    private final ProjectConnection _Connection;
    private final Track _Track;
    private final Handler _Handler;
    private DubbingSessionClient _SessionCient;
    private DubbingBinding _Binding;

    private OnProgressChangeListener _OnProgressChangeListener;

    @Inject
    public DubbingSession(DubbingSessionClient session_client, ProjectClient client, ProjectPlayerControl player){

        _Player = player;
        // Registering as the progress callback is what keeps _ProgressNano current. With repeat
        // off, playback ends at the project end instead of looping.
        _Player.setOnProgressCallback(this);
        _Player.getImpl().setRepeat(false);
        _SessionCient = session_client;
        _SessionCient.setSession(this);
        _Client = client;
        _Connection = client.getConnection();
        _AudioCapture.setCallback(this);
        _AudioCapture.setOnAmplitudeChangeListener(new AudioCapture.OnAmplitudeChangeListener() {
            @Override
            public void onAmplitudeChange(AudioCapture capture, int value) {
                // Each reading is posted as a message with the value in arg1 and this session in
                // obj, so it reaches the binding on the Handler's thread.
                _Handler.obtainMessage(WHAT_AMPLITUDE_CHANGE, value, 0, DubbingSession.this).sendToTarget();
            }
        });
        _Recorder.setAudioSource(_AudioCapture);
        _Recorder.setFeedbackListener(_OnFeedbackListener);
        // Handler(Callback) binds to the Looper of the constructing thread, so the session must be
        // built on a thread that has one. The listener above reads _Handler only when it fires.
        _Handler = new Handler(CALLBACK);

        // The track stays inside this session until save() adds it to the project. stopRecord()
        // appends each recorded clip to it.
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
        // Reloads the player content from the project, passing 0 as the change bits, and opens the
        // audio capture. It then seeks back to the last reported position, so the next recording
        // starts where playback stopped.
        _ProjectOnChangeListener.onChange(_Client, 0);
        _AudioCapture.create();
        _Player.seekNano(_ProgressNano);
    }

    public void onPause() {
        // Releases the capture that onResume opened, so audio is only captured between onResume
        // and onPause.
        _AudioCapture.destroy();
    }

    public void onDestroy() {
        _Client.onDestroy();
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        _OnProgressChangeListener = listener;
    }

    /**
     * Puts the dubbing track into the project, clears the client's audio mix and saves the project
     * in editor mode.
     */
    public void save() {
        Project project = _Connection.getProject();
        project.addTrack(_Track);
        _Client.setAudioMix(null);
        _Connection.saveProject(UIMode.EDITOR);
    }

    /**
     * The clip being written. It is non-null only between a successful startRecord and the next
     * stopRecord.
     */
    private Clip _CurrentClip;
    /**
     * Returns without effect when already recording, when the connection gives no file, or when
     * the recorder returns no clip. In these cases nothing plays and the binding is not told.
     */
    public void startRecord() {
        if(_Recording) {
            return;
        }

        File new_file = _Connection.newFile(_Track, ".mov");
        if(new_file == null) {
            return;
        }

        _Recorder.setOutputPath(new_file.getPath(), "mov");
        long duration_nano = _Connection.getProject().getDurationNano();
        // Caps the clip at the time left in the project. For example, a 10 s project with progress
        // at 3 s gives a limit of 7,000,000,000 ns.
        _Recorder.setDurationLimitNano(duration_nano - _ProgressNano);
        _CurrentClip = _Recorder.startRecord();
        if(_CurrentClip == null) {
            return;
        }

        // The flag is set only after the recorder returns a clip. The player then starts at the
        // same position, so the voice lines up with the video.
        _Recording = true;
        _Player.startAtNano(_ProgressNano);
        _Binding.onRecorderStart();
    }

    /**
     * Does nothing unless recording. Stops playback, then the recorder, then stores the recorder's
     * clip duration in milliseconds on the clip and appends the clip to the track.
     */
    public void stopRecord() {
        if(!_Recording) {
            return;
        }


        _Player.stop();

        _Recorder.stopRecord();

        _Recording = false;
        _CurrentClip.setDurationMilli(_Recorder.getClipDuration());
        _Track.addClip(_CurrentClip);
        _CurrentClip = null;

        _Binding.onRecorderStop();
    }

    /**
     * Last position the player reported, in nanoseconds. It sets where the next recording and
     * playback begin and where onResume seeks.
     */
    private long _ProgressNano;

    @Override
    public void onProgress(ProjectPlayer stage, long time_nano) {
        _ProgressNano = time_nano;

        if(_OnProgressChangeListener != null) {
            _OnProgressChangeListener.onProgressChange(this, _ProgressNano);
        }

    }

    @Override
    public void onCallback(ACaptureDevice device, int what) {
    }

    public interface OnProgressChangeListener {

        public void onProgressChange(DubbingSession session, long time_nano);
    }

    public long getDurationNano() {
        return _Client.getProject().getDurationNano();
    }

    /**
     * A reached duration limit sets _DurationLimitReached, and completion is forwarded to the
     * session client. All other recorder events are ignored.
     */
    private final Recorder9.OnFeedbackListener _OnFeedbackListener = new Recorder9.OnFeedbackListener() {

        @Override
        public void onLimitReached(Recorder9 rec, long timestamp) {
            // Once set, the flag stays true, since nothing in this class clears it.
            if(_DurationLimitReached) {
                return;
            }
            _DurationLimitReached = true;
        }

        @Override
        public void onProgress(Recorder9 rec, long timestamp) {
        }

        @Override
        public void OnCompletion(Recorder9 rec) {
            _SessionCient.onRecorderCompleted();
        }

        @Override
        public void OnRecorderTaskCompletion(Recorder9 rec, RecorderTask task) {
        }

        @Override
        public void onError(Recorder9 rec, Throwable tr) {
        }

    };

    private boolean _Recording;
    private boolean _DurationLimitReached = false;

    public boolean isDurationLimitReached() {
        return _DurationLimitReached;
    }

    /**
     * True once stopRecord has added at least one clip to the track.
     */
    public boolean isDubbed(){
        return !_Track.isEmpty();
    }

    private final ProjectClient.OnChangeListener _ProjectOnChangeListener = new ProjectClient.OnChangeListener() {

        @Override
        public void onChange(ProjectClient client, int bits) {
            // Does nothing when no project is loaded. Otherwise it builds scene options with a
            // fixed flags value, renders the project to a scene JSON string and loads it into the
            // player with the client's base URL.
            if (client.hasProject()) {
                SceneFactory.SceneOptions scene_opt = _Client.newSceneOptions();
                scene_opt.flags = 7;
                String video_content = _Client.getSceneJSON(scene_opt);

                _Player.setContent(video_content, null, _Client.getBaseURL());
            }
        }

    };

    private static final int WHAT_AMPLITUDE_CHANGE = 0x00000001;

    /**
     * Static, so it holds no session itself; each message carries its session in obj. Every
     * message, known or not, is reported as handled.
     */
    private static final Handler.Callback CALLBACK = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            DubbingSession session = ((DubbingSession) msg.obj);
            switch (msg.what) {
                case WHAT_AMPLITUDE_CHANGE:
                    session.dispatchAmplitudeChange(msg.arg1);
                    break;
                default:
            }
            return true;
        }

    };

    /**
     * Runs on the Handler's thread and needs setBinding to have been called first.
     */
    private void dispatchAmplitudeChange(int amplitude) {
        _Binding.onAmplitudeChange(amplitude);
    }

}
