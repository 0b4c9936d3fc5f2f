/*
 * Runs one recording session, owning the camera client, the audio capture, the Recorder9 and a
 * display-rotation observer, and keeping them in step with a ClipManager that holds the recorded
 * clips. Recording is driven through an initiator: a caller attaches, starts a clip with
 * requestRecorderStart, and detaching it stops the recorder, stores the clip's duration and
 * returns the state to IDLE. The lifecycle calls must follow the host. onResume marks the session
 * active and opens the devices, onPause detaches the initiator before closing the camera and
 * audio, and onDestroy releases them. Recorder feedback drives progress, limit handling and clip
 * completion.
 */
package com.duanqu.qupai.recorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.duanqu.qupai.android.camera.CameraClient;
import com.duanqu.qupai.camera.PreviewSource9;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.media.ACaptureDevice;
import com.duanqu.qupai.media.AudioCapture;
import com.duanqu.qupai.media.Recorder9;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.utils.Assert;
import com.duanqu.qupai.utils.DisplayUtil;
import com.duanqu.qupai.utils.FileUtils;

public class RecorderSession implements CameraClient.OnErrorListener{


    private static final String TAG = "RecorderViewMediator";

    private final CameraClient _CameraConf =  new CameraClient();
    private final AudioCapture _AudioSource = new AudioCapture();
    private final Recorder9 _Recorder;

    /**
     * Configures the camera client and calls its onCreate before any onResume, then seeds the
     * camera facing and beauty flags from the client's create info.
     */
    public RecorderSession(RecorderSessionClient client,
                           Recorder9 recorder,
                           ClipManager cm,
                           SharedPreferences sharedPre){

        _Client = client;
        _Recorder = recorder;

        //detect rotation change
        _RotationObserver = new RotationObserver(client.getContext());
        _ClipManager = cm;
        _CameraConf.setOnErrorListener(this);
        _CameraConf.setDisplayRotation(DisplayUtil.getDisplayRotation(client.getContext()));
        _CameraConf.onCreate();
        _Recorder.setFeedbackListener(_FeedbackListener);
        _CameraConf.setContentSize(480, 480);

        _AudioSource.setCallback(_AudioCallback);

        final VideoSessionCreateInfo info = _Client.getCreateInfo();
        _Sharedprefer = sharedPre;

        setCameraFacing(info.getCameraFacing());
        setBeautyViewOn(info.getBeautySkinViewOn());
        // Beauty can start on only when the beauty view is on. With the view off, the conditional
        // yields the view flag, which is false; with the view on, it takes getBeautySkinOn.
        setBeautyOn(info.getBeautySkinViewOn() ? info.getBeautySkinOn() : info.getBeautySkinViewOn());
    }

    public void setCameraFacing(int facing){

        _CameraConf.setCameraFacing(facing);
    }

    public RecorderSessionClient getClient() {
        return _Client;
    }

    public Recorder9 getRecorder(){
        return _Recorder;
    }

    /**
     * Until this is called, state, initiator and completion changes go unreported, because those
     * paths check _Binding for null; camera callbacks also reach the UI only through this binding.
     */
    public void setBinding(RecorderBinding binding) {

        _Binding = binding;
        _ClipManager.setOnClipChangeListener(_Binding);
        _ClipManager.setOnClipListChangeListener(_Binding);

        _CameraConf.setCallback(_Binding);
    }

    // true while the session is resumed
    private boolean _Active = false;

    private boolean isBeautyOn;

    private boolean isBeautyViewOn;

    private boolean isRelatedBeautyOn;
    private SharedPreferences _Sharedprefer;

    private static final String ASPECT_RATIO = "ASPECT_RATIO";

    /**
     * commit writes synchronously; the value is stored under the ASPECT_RATIO key.
     */
    public void setBeautyProgress(int value) {

        _Sharedprefer.edit().putInt(ASPECT_RATIO, value).commit();
    }

    /**
     * Until a value has been stored, falls back to the beauty progress from the create info.
     */
    public int getBeautyProgress() {
        return _Sharedprefer.getInt(ASPECT_RATIO, _Client.getCreateInfo().getBeautyProgress());
    }

    private static final String BEAUTYTIPSOPEN = "BEAUTYTIPSOPEN";

    /**
     * Returns true when nothing has been stored under this key.
     */
    public boolean getBeautyTipsOpen(){
        return _Sharedprefer.getBoolean(BEAUTYTIPSOPEN,true);
    }

    public void setBeautyTipsOpen(boolean isOpen){

       _Sharedprefer.edit().putBoolean(BEAUTYTIPSOPEN,false).commit();
    }

    private static final String BEAUTYTIPSCLOSE = "BEAUTYTIPSCLOSE";
    /**
     * Returns false when nothing has been stored under this key.
     */
    public boolean getBeautyTipsClose(){
        return _Sharedprefer.getBoolean(BEAUTYTIPSCLOSE,false);
    }

    public void setBeautytipsclose(boolean IsClose){

        _Sharedprefer.edit().putBoolean(BEAUTYTIPSCLOSE,false).commit();
    }

    public void setBeautyOn(boolean isOn){
        isBeautyOn=isOn;
    }

    public boolean getBeautyOn(){
        return isBeautyOn;
    }

    public void setBeautyViewOn(boolean isOn){
        isBeautyViewOn=isOn;
    }

    public boolean getBeautyViewOn(){
        return isBeautyViewOn;
    }

    public void setRelatedBeautyOn(boolean isOn){
        isRelatedBeautyOn=isOn;
    }

    public boolean getRelatedBeautyOn(){
        return isRelatedBeautyOn;
    }


    /**
     * requestRecorderStart refuses to start until _Active has been set here.
     */
    public void onResume(){
        _Active = true;

        _CameraConf.onResume();
        _AudioSource.create();

        _RotationObserver.start();
        // The observer calls back only when the rotation changes, so the current rotation is
        // pushed to the recorder now.
        _Recorder.setVideoRotation(_RotationObserver.getRotation());

        // In editor mode the session tries to advance at once; requestNextStep still checks the
        // minimum duration, the lock and publishing.
        if(_ClipManager.isEditorMode()){
            requestNextStep();
        }
    }

    public void onPause(){
        _Active = false;

        _RotationObserver.stop();

        // Runs before the camera pauses and audio is destroyed, so a clip in progress is stopped
        // and its duration stored while its sources still exist.
        detachCurrentInitator();

        _CameraConf.onPause();

        _AudioSource.destroy();
    }

    public void onDestroy() {

        _CameraConf.onDestroy();

        _AudioSource.release();
    }


    /**
     * Zero or a negative remaining time counts as reached, so a total that overshoots the limit
     * still blocks further starts.
     */
    public boolean isDurationLimitReached(){
        return _ClipManager.getRemainingDuration() <= 0;
    }

    /**
     * Marks the caller allowed to start and stop recording; the session calls onDetachInitiator
     * when it releases that caller.
     */
    public static interface Initiator {

        void onDetachInitiator(RecorderSession s);
    }

    private Initiator _Initiator;

    public Initiator getInitiator(){
        return _Initiator; 
    }

    public boolean hasInitiator(){
        return _Initiator != null;
    }

    /**
     * While idle, the initiator can be replaced even if another one is attached, and the replaced
     * one gets no onDetachInitiator call.
     */
    public boolean attachInitiator(final Initiator initiator){
        if(isRecording()){
            Log.e(TAG, "Cannot attach initiator when recording");
            return false;
        }
        _Initiator = initiator;
        if(_Binding != null){
            _Binding.onInitiatorChange(initiator);
        }
        return true;
    }

    public void detachInitiator(final Initiator initiator){
        // Only the current initiator can detach; any other is ignored. A null argument with no
        // initiator attached passes this check and still goes through the stop and notify steps.
        if(initiator!=_Initiator) return;

        // Must run before _Initiator is cleared, because requestRecorderStop ignores a caller that
        // does not match the stored initiator.
        requestRecorderStop(initiator);

        _Initiator = null;
        if(initiator != null) initiator.onDetachInitiator(this);

        if(_Binding != null){
            _Binding.onInitiatorChange(_Initiator);
        }
    }

    /**
     * State is STARTED only while a clip is recording. RecordState turns STARTED after the first
     * successful start, and no code here resets it, so isRecorded means at least one clip was
     * started.
     */
    public enum State {IDLE, STARTED}
    public enum RecordState {IDLE, STARTED}

    private State _State = State.IDLE;
    private RecordState _RecordState = RecordState.IDLE;

    public boolean isRecording(){
        return _State == State.STARTED;
    }

    public boolean isRecorded(){
        return _RecordState==RecordState.STARTED;
    }

    private String _Output;
    public String getOutput() {
        return _Output;
    }

    public void setState(State state) {
        this._State = state;
        if (_Binding != null) {
            _Binding.onStateChange(state);
        }
    }

    public State getState() {
        return _State;
    }

    private Clip _CurrentData;
    /**
     * Passes no initiator, so it succeeds only while no initiator is attached.
     */
    public void requestRecorderStart() {
        requestRecorderStart(null);
    }
    /**
     * Each failed check returns false and leaves State unchanged. The checks need an IDLE state
     * (asserted), a resumed session, a ready clip manager, a matching initiator, a ready camera
     * preview, remaining time, an output path and mounted external storage. Clip-manager and file
     * failures and a failed recorder start are reported to the client; the other failures are only
     * logged.
     */
    public boolean requestRecorderStart(Initiator initiator){
        Log.i("Recorder9", "requestRecorderStart");
        Assert.assertEquals(State.IDLE, _State);

        // Clears the last-clip selection even when a later check refuses the start.
        _ClipManager.setLastClipSelected(false);
        if(!_Active) {
            Log.e(TAG, "ingore start request before activity resume");
            return false;
        }

        if(!_ClipManager.isReady()) {
            _Client.onFileCreationFailure();
            return false;
        }

        // A null initiator matches only when none is attached.
        if (_Initiator != initiator) {
            Log.e(TAG, "Ignoring start request because of mismatched initiator");
            return false;
        }

        final PreviewSource9 video_source = _CameraConf.getSource();

        if(video_source == null || ! video_source.isReady()){
            Log.w(TAG, "ignore start request because camera is not ready");
            return false;
        }

        if(isDurationLimitReached()){
            Log.i(TAG, "duration limit has been reached", new Exception());

            return false;
        }

        final String output_path = _ClipManager.newFilename(".mov");
        if(output_path==null){
            _Client.onFileCreationFailure();
            return false;
        }
        if(!FileUtils.checkExtenExternalStorageMounted()){
            _Client.onFileCreationFailure();
            return false;
        }else{
            // _Output is set as soon as the storage check passes, so it keeps this path even if
            // startRecord then fails.
            _Output=output_path;
        }

        _Recorder.setOutputPath(output_path);
        _Recorder.setVideoSource(video_source);
        _Recorder.setAudioSource(_AudioSource);

        Log.i(TAG, "RRR RemainDuration: " + _ClipManager.getRemainingDuration());
        // Caps the recorder at the time left in the clip manager; reaching the cap triggers
        // onLimitReached, which stops the clip.
        _Recorder.setDurationLimit(_ClipManager.getRemainingDuration());
        _CurrentData = _Recorder.startRecord();

        // startRecord returns the new clip, or null when the recorder could not start.
        if(_CurrentData==null){
            _Client.onRecorderStartFailure();
            return false;
        }

        // The clip manager receives the clip before setState notifies observers of STARTED.
        _ClipManager.onRecordStart(_CurrentData);

        setState(State.STARTED);
        Log.w("Recorder9", "requestRecorderStart OK");
        _RecordState=RecordState.STARTED;
        return true;
    }

    public void detachCurrentInitator() {
        detachInitiator(getInitiator());
    }

    /**
     * A stop from another initiator, or one while idle, returns without touching the recorder, so
     * repeated or stale stops have no effect.
     */
    private void requestRecorderStop(Initiator initiator) {
        Log.i("Recorder9", "requestRecorderStop");

        if (_Initiator != initiator) {
            Log.e(TAG, "Ignoring stop request because of mismatched initiator");
            return;
        }
        if (_State != State.STARTED) {
            return;
        }

        _Recorder.stopRecord();
        // The duration is read after stopRecord, so the clip carries the recorder's final value
        // before the clip manager receives it.
        _CurrentData.setDurationMilli(_Recorder.getClipDuration());

        _ClipManager.onRecordStop(_CurrentData);

        setState(State.IDLE);

        _CurrentData = null;

        // The sources are cleared between clips; the next requestRecorderStart sets them again.
        _Recorder.setVideoSource(null);
        _Recorder.setAudioSource(null);

        Log.w("Recorder9", "requestRecorderStop OK");
    }

    private final ACaptureDevice.Callback _AudioCallback = new ACaptureDevice.Callback() {
        @Override
        public void onCallback(ACaptureDevice device, int what) {

        }
    };


    public ClipManager getClipManager() {
        return _ClipManager;
    }


    public CameraClient getCamera() {
        return _CameraConf;
    }

    @Override
    public void onError(CameraClient client, int arg1) {
        _Client.onCameraError(arg1);
    }

    /**
     * Keeps the recorder's video rotation in step with the display between start in onResume and
     * stop in onPause.
     */
    private class RotationObserver extends DisplayRotationObserver {

        public RotationObserver(Context context) {
            super(context);
        }

        @Override
        protected void onRotationChange(int rotation) {
            _Recorder.setVideoRotation(rotation);
        }
    }

    public void removeLastClip() {
        // When the removal leaves no clips, the project is unloaded as well.
        _ClipManager.removeLastClip(null);
        if(_ClipManager.isEmpty()){
            _ClipManager.unloadProject();
        }
    }

    /**
     * The session is locked while an initiator is attached or a clip is recording, and
     * requestNextStep refuses to advance in either case.
     */
    public boolean isLocked() {
       return hasInitiator() || isRecording();
    }

    public void save() {
        _ClipManager.closeProject();

    }

    public boolean isPublishCompleted() {

        return _Recorder.isPublishCompleted();
    }

    /**
     * Advances only when the minimum duration is reached, the session is not locked and the
     * recorder reports publishing complete; the project is then saved before the client's
     * nextStep. In every other case it returns false with no side effects.
     */
    public boolean requestNextStep() {

        if (!_ClipManager.isMinDurationReached() || isLocked()) {
            return false;
        }

        if(!isPublishCompleted()){
            return false;
        }

        
        ClipManager cm = _ClipManager; cm.saveProject();

        _Client.nextStep();
        return true;
    }


    private final ClipManager _ClipManager;
    private final RecorderSessionClient _Client;
    private RecorderBinding _Binding;
    private final RotationObserver _RotationObserver;

    private Recorder9.OnFeedbackListener _FeedbackListener = new Recorder9.OnFeedbackListener() {
        @Override
        public void onError(Recorder9 rec, Throwable tr) {

        }

        @Override
        public void onLimitReached(Recorder9 rec, long timestamp) {

            // Detaching the current initiator stops the recorder, so hitting the limit ends the
            // clip the same way a normal detach does.
            detachInitiator(_Initiator);
        }

        @Override
        public void onProgress(Recorder9 rec, long timestamp) {

            _ClipManager.onRecordProgress(timestamp);
        }

        @Override
        public void OnCompletion(Recorder9 rec) {


            if(_Binding != null){
                _Binding.onCompletion(rec);

            }

            // Once the total reaches the maximum, an auto-next event is tracked and the session
            // tries to advance; requestNextStep can still decline, for example while an initiator
            // is attached.
            if( _ClipManager.getDuration() >= _ClipManager.getMaxDuration())
            {
                _Binding.onRecordMax();
                requestNextStep();

            }

        }

        @Override
        public void OnRecorderTaskCompletion(Recorder9 rec, RecorderTask task) {

            final String output = task.getVideoFile();
            // Searches from the newest clip backwards and marks only the first clip whose video
            // file matches the finished task's output; the IDLE notification lets observers
            // refresh.
            for(int i = _ClipManager.getClipCount()- 1; i >= 0; --i){
                if(_ClipManager.getClip(i).videoFile.equals(output)){
                    _ClipManager.getClip(i).setState(Clip.State.COMPLETED);

                    if(_Binding!=null){
                        _Binding.onStateChange(State.IDLE);
                    }

                    break;
                }

            }

        }


    };

    private static final String KEY_BEAUTY_ON = "KEY_BEAUTY_ON";

    private static final String KEY_RELATED_BEAUTY_ON = "KEY_RELATED_BEAUTY_ON";


    /**
     * Only the two beauty flags are restored, and missing keys read as false; the beauty view flag
     * comes from the create info in the constructor.
     */
    public void onRestoreInstanceState(final Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            isBeautyOn = savedInstanceState.getBoolean(KEY_BEAUTY_ON, false);
            isRelatedBeautyOn = savedInstanceState.getBoolean(KEY_RELATED_BEAUTY_ON, false);
        }

    }

    public void onSaveInstanceState(final Bundle outState) {

        outState.putBoolean(KEY_BEAUTY_ON, isBeautyOn);
        outState.putBoolean(KEY_RELATED_BEAUTY_ON, isRelatedBeautyOn);

    }
}
