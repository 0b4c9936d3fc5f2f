/*
 * Runs a dubbing recording session over project playback: the injected player plays the project
 * scene while the recorder captures audio into files, and each stop turns the recorded span into a
 * clip on a private track. Playback progress from onProgress is kept as the start point for the
 * next recording and the seek target on resume, and is forwarded to a single progress listener.
 * Amplitude readings go through a handler to the binding, recorder completion goes to the session
 * client, and save adds the track to the project. onResume creates the audio capture and onPause
 * destroys it.
 */
package com.duanqu.qupai.editor.dubbing;

import android.os.Handler;
import android.os.Message;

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

class DubbingSession  implements ProjectPlayer.OnProgressCallback, ACaptureDevice.Callback {

    private final Recorder9 _Recorder =new Recorder9();
    private final AudioCapture _AudioCapture=new AudioCapture();

    private final ProjectPlayerControl _Player;
    private final ProjectClient _Client;
    private final ProjectConnection _Connection;
    private final Track _Track;
    private final Handler _Handler;
    private DubbingSessionClient _SessionCient;

    private DubbingBinding _Binding;

    private OnProgressChangeListener _OnProgressChangeListener;

    @Inject
    public DubbingSession(DubbingSessionClient session_client,
                          ProjectClient client,ProjectPlayerControl player) {
        _Player=player;
        // The session receives playback progress itself, and repeat is turned off so playback does
        // not loop back to the start.
        _Player.setOnProgressCallback(this);
        _Player.getImpl().setRepeat(false);

        _SessionCient=session_client;
        // Registers back with the client so its callbacks, completion and next step, act on this
        // session.
        _SessionCient.setSession(this);

        _Client=client;
        _Connection=_Client.getConnection();

        _AudioCapture.setCallback(this);
        _AudioCapture.setOnAmplitudeChangeListener(new AudioCapture.OnAmplitudeChangeListener() {
            @Override
            public void onAmplitudeChange(AudioCapture capture, int value) {
                // The reading is posted to _Handler so the binding is updated on the thread whose
                // looper built the handler, not on the thread that reports it.
                _Handler.obtainMessage(WHAT_AMPLITUDE_CHANGE, value,0,DubbingSession.this).sendToTarget();
            }
        });
        _Recorder.setAudioSource(_AudioCapture);
        _Recorder.setFeedbackListener(_OnFeedbackListener);

        _Handler=new Handler(CALLBACK);

        // One track with id "dubbing" collects every clip recorded in this session; it joins the
        // project only in save.
        _Track = new Track();
        _Track.setVolume(1);
        _Track.id="dubbing";
    }

    public ProjectClient getProjectClient(){ return  _Client;}

    public DubbingSessionClient getClient(){ return  _SessionCient;}

    public void setBinding(DubbingBinding binding) {
        _Binding=binding;
    }

    public void onStart(){
        _Client.onStart();
    }

    public void onResume(){
        //通知变化，初始化设置到播放器
        _ProjectOnChangeListener.onChange(_Client, 0);
        _AudioCapture.create();
        // Returns the player to the last reported progress, so the next recording starts where
        // playback stood before the pause.
        _Player.seekNano(_ProgressNano);
    }

    public void onPause(){
        _AudioCapture.destroy();
    }

    public void onDestroy(){
        _Client.onDestroy();
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener){
        _OnProgressChangeListener=listener;
    }

    public void save(){
        Project project=_Connection.getProject();
        project.addTrack(this._Track);
        // The track is added before saving so the saved project includes the recorded clips.
        _Client.setAudioMix(null);

        _Connection.saveProject(UIMode.EDITOR);

    }

    public void startRecord(){
        if(_Recording) return;

        File new_file = _Connection.newFile(this._Track, ".mov");

        // With no file to write to, recording does not start and _Recording stays false.
        if (new_file == null) {
            return;
        }

        _Recorder.setOutputPath(new_file.getPath());
        long duration_nano=_Connection.getProject().getDurationNano();
        // The recorder may run only up to the project end: for a 10 s project with progress at 4 s
        // the limit is 6 s; reaching it makes onLimitReached set _DurationLimitReached.
        _Recorder.setDurationLimitNano(duration_nano - _ProgressNano);
        _CurrentClip = _Recorder.startRecord();
        // A null clip means the recorder did not start, so nothing is marked as recording and the
        // player stays stopped.
        if(_CurrentClip ==null){
            return;
        }

        _Recording = true;
        // Playback starts from the same point the recording begins at, so recorded audio matches
        // the shown video time.
        _Player.startAtNano(_ProgressNano);
        _Binding.onRecorderStart();
    }

    public void stopRecord(){
        if(!_Recording) return;
        // The player stops first, then the recorder; the clip takes its duration from the recorder
        // in milliseconds and is appended, so each start and stop pair adds one clip.
        _Player.stop();
        _Recorder.stopRecord();
        _Recording = false;

        _CurrentClip.setDurationMilli(_Recorder.getClipDuration());
        _Track.addClip(_CurrentClip);//片段的话，分了多个clip。
        _CurrentClip=null;

        _Binding.onRecorderStop();
    }

    @Override
    public void onProgress(ProjectPlayer stage, long time_nano) {
        // Stored progress is the start point for the next startRecord and the seek target in
        // onResume.
        _ProgressNano = time_nano;
        if(_OnProgressChangeListener!=null) {
            _OnProgressChangeListener.onProgressChange(DubbingSession.this,_ProgressNano);
        }
    }

    @Override
    public void onCallback(ACaptureDevice device, int what) {

    }

    public long getDurationNano() {
        return _Client.getProject().getDurationNano();
    }

    /**
     * Set only by the recorder's limit callback and read by DubbingSessionClient when recording
     * completes; nothing here clears it.
     */
    private boolean _DurationLimitReached = false;

    private long _ProgressNano=0;
    private boolean _Recording;
    private Clip _CurrentClip;

    public boolean isDurationLimitReached() {
        return _DurationLimitReached;
    }

    public boolean isDubbed() {
        return !_Track.isEmpty();
    }

    private void dispatchAmplitudeChange( int value) {
        _Binding.onAmplitudeChange(value);
    }

    /**
     * Reaching the duration limit only raises the flag, and completion hands off to the session
     * client, which closes the session only if the flag was raised first.
     */
    private final Recorder9.OnFeedbackListener
            _OnFeedbackListener=new Recorder9.OnFeedbackListener() {
        @Override
        public void onLimitReached(Recorder9 rec, long timestamp) {
            if(_DurationLimitReached) return;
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

    private final ProjectClient.OnChangeListener _ProjectOnChangeListener
            = new ProjectClient.OnChangeListener() {
        @Override
        public void onChange(ProjectClient client, int bits) {
            // Only with a loaded project: writes "scene-dubbing.json" from fresh scene options and
            // loads that file into the player.
            if (client.hasProject()) {
                SceneFactory.SceneOptions scene_opt = _Client.newSceneOptions();
                scene_opt.flags=7;
                File video=_Client.writeScene(scene_opt, "scene-dubbing.json");
                _Player.update(video, null);
            }

        }
    };

    public interface OnProgressChangeListener {
        void onProgressChange(DubbingSession session,  long progress_nano);
    }


    private static final int WHAT_AMPLITUDE_CHANGE = 1;

    /**
     * Static callback that holds no session; each message carries its session in obj and is
     * dispatched by what, with other codes consumed and ignored.
     */
    private static final Handler.Callback CALLBACK = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            DubbingSession session = (DubbingSession)msg.obj;

            switch (msg.what) {
                case WHAT_AMPLITUDE_CHANGE:
                    session.dispatchAmplitudeChange(msg.arg1);
                    break;
                default:
                    break;
            }
            return true;
        }
    };

}
