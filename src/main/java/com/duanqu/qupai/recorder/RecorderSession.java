/*
 * Coordinates the camera preview, audio capture, the Recorder9 and the ClipManager for a
 * clip-recording screen. The constructor wires the listeners. onResume builds the optional
 * MediaCodecRecorder, starts the preview, audio and rotation tracking; onPause tears these down
 * and joins the recorder. A recording can only be started by the currently attached Initiator, and
 * detaching that initiator stops it. Recorder feedback updates clip progress, marks finished clips
 * completed and advances to the next step at the maximum duration. Beauty settings persist through
 * SharedPreferences and the instance-state Bundle.
 */
package com.duanqu.qupai.recorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.duanqu.qupai.android.camera.CameraClient;
import com.duanqu.qupai.camera.MediaCodecRecorder;
import com.duanqu.qupai.camera.PreviewSource9;
import com.duanqu.qupai.engine.session.ProjectOptions;
import com.duanqu.qupai.engine.session.UISettings;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.media.ACaptureDevice;
import com.duanqu.qupai.media.AudioCapture;
import com.duanqu.qupai.media.Recorder9;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.utils.Assert;
import com.duanqu.qupai.utils.DisplayUtil;

public class RecorderSession implements CameraClient.OnErrorListener {

    private static final String TAG = "RecorderViewMediator";
    private static final String ASPECT_RATIO = "ASPECT_RATIO";
    /**
     * Serves either as the input of mMediaCodecRecorder or as the source of the PreviewSource9
     * handed to the recorder, depending on which encoding path is chosen.
     */
    private final CameraClient _CameraConf = new CameraClient();
    private final Recorder9 _Recorder;
    private final AudioCapture _AudioSource = new AudioCapture();
    private final ClipManager _ClipManager;
    private final RecorderSessionClient _Client;
    private final RotationObserver _RotationObserver;
    private SharedPreferences _Sharedprefer;
    /**
     * Created anew on each onResume when the hardware path is chosen, and released in onPause; the
     * reference itself is kept after release.
     */
    private MediaCodecRecorder mMediaCodecRecorder;
    /**
     * The hardware path is used only when both flags are true. The support flag becomes true only
     * inside setMediaCodecSelected on API 18 or higher, so the software path is used until that
     * method is called.
     */
    private boolean mMediaCodecUserSelected = true;
    private boolean mMediaCodecHardwareSupported = false;


    /**
     * Assignment order matters: _UISettings and the video size are set before the calls below read
     * them. The beauty flag taken from the create info can later be overwritten by
     * onRestoreInstanceState.
     */
    public RecorderSession(RecorderSessionClient client,
                           UISettings ui_settings,
                           ProjectOptions proj_options,
                           Recorder9 recorder,
                           ClipManager cm,
                           SharedPreferences sharedPre) {
        _Client = client;
        _Recorder = recorder;
        _ClipManager = cm;
        _UISettings = ui_settings;

        final VideoSessionCreateInfo info = _Client.getCreateInfo();

        {
            _VideoWidth     = proj_options.videoWidth;
            _VideoHeight    = proj_options.videoHeight;
            _IFrameInterval = proj_options.iFrameInterval;
        }

        _RotationObserver = new RotationObserver(client.getContext());

        _CameraConf.setOnErrorListener(this);
        _CameraConf.setDisplayRotation(DisplayUtil.getDisplayRotation(client.getContext()));

        _Recorder.setFeedbackListener(_FeedbackListener);

        _CameraConf.setContentSize(_VideoWidth, _VideoHeight);
        _AudioSource.setCallback(_AudioCallback);
        _Sharedprefer = sharedPre;
        setCameraFacing(info.getCameraFacing());
        setBeautyOn(info.getBeautySkinOn());
        setIsBeautyViewOn(_UISettings.hasSkinBeautifer());
        setIsFlashLightViewOn(_UISettings.hasFlashLight());
    }

    public int getVideoWidth() {
        return _VideoWidth;
    }

    public int getVideoHeight() {
        return _VideoHeight;
    }

    /**
     * Example: on API 17 with selected true, the support flag stays false and the camera gets mode
     * 6. Once set, the support flag is never cleared here. This must run before onResume, because
     * onResume decides whether to create mMediaCodecRecorder.
     */
    public void setMediaCodecSelected(boolean selected) {
        mMediaCodecUserSelected = selected;
        if (Build.VERSION.SDK_INT >= 18)
            mMediaCodecHardwareSupported = true;

        if (!mMediaCodecHardwareSupported || !mMediaCodecUserSelected)
            _CameraConf.setMode(6);
    }

    public void setCameraFacing(int fac) {
        _CameraConf.setCameraFacing(fac);
    }

    public VideoSessionCreateInfo getCreateInfo() {
        return _Client.getCreateInfo();
    }

    public RecorderSessionClient getClient() {
        return _Client;
    }

    public Recorder9 getRecorder() {
        return _Recorder;
    }

    /**
     * The binding receives clip and clip-list changes and camera callbacks. Other methods
     * null-check _Binding before sending initiator and state changes.
     */
    public void setBinding(RecorderBinding binding) {
        _Binding = binding;
        _ClipManager.setOnClipChangeListener(binding);
        _ClipManager.setOnClipListChangeListener(binding);
        _CameraConf.setCallback(binding);
    }

    /**
     * True only between onResume and onPause; requestRecorderStart rejects any request outside
     * that window.
     */
    private boolean _Active = false;
    private final UISettings       _UISettings;
    private RecorderBinding _Binding;
    private final int _VideoWidth;
    private final int _VideoHeight;
    private final int _IFrameInterval;
    private boolean isBeautyOn;
    private boolean isBeautyViewOn;
    private boolean isFlashLightViewOn;
    private boolean isRelatedBeautyOn;
    private Initiator _Initiator;

    /**
     * The beauty progress is stored under the ASPECT_RATIO key. commit writes it synchronously.
     * The getter falls back to the create info's progress when nothing has been stored yet.
     */
    public void setBeautyProgress(int beautyProgress){
        _Sharedprefer.edit().putInt(ASPECT_RATIO,beautyProgress).commit();
    }

    public int getBeautyProgress(){
        return _Sharedprefer.getInt(ASPECT_RATIO,_Client.getCreateInfo().getBeautyProgress());
    }

    /**
     * If never written, the tips-open flag reads true and the tips-close flag reads false.
     */
    public boolean getBeautyTipsOpen(){
        return _Sharedprefer.getBoolean("BEAUTYTIPSOPEN",true);
    }

    public void setBeautyTipsOpen(boolean open){
        _Sharedprefer.edit().putBoolean("BEAUTYTIPSOPEN",open).commit();
    }

    public boolean getBeautyTipsClose(){
        return _Sharedprefer.getBoolean("BEAUTYTIPSCLOSE",false);
    }

    public void setBeautytipsclose(boolean close){
        _Sharedprefer.edit().putBoolean("BEAUTYTIPSCLOSE",close).commit();
    }

    public void setBeautyOn(boolean beautyOn) {
        isBeautyOn = beautyOn;
    }

    public boolean getBeautyOn() {
        return isBeautyOn;
    }

    public boolean isBeautyViewOn() {
        return isBeautyViewOn;
    }

    public void setIsBeautyViewOn(boolean beautyViewOn) {
        isBeautyViewOn = beautyViewOn;
    }

    public boolean isFlashLightViewOn() {
        return isFlashLightViewOn;
    }

    public void setIsFlashLightViewOn(boolean flashLightViewOn) {
        isFlashLightViewOn = flashLightViewOn;
    }

    public void setRelatedBeautyOn(boolean relatedBeautyOn) {
        isRelatedBeautyOn = relatedBeautyOn;
    }

    public boolean getRelatedBeautyOn() {
        return isRelatedBeautyOn;
    }

    /**
     * The MediaCodecRecorder is attached as camera input before startPreview. The rotation is read
     * once so the recorder starts with the current orientation, and the observer then keeps it
     * updated. In editor mode, the session tries to advance straight away.
     */
    public void onResume(){
        _Active = true;
        if (mMediaCodecUserSelected && mMediaCodecHardwareSupported) {
            mMediaCodecRecorder = new MediaCodecRecorder();
            mMediaCodecRecorder.init(_VideoWidth, _VideoHeight, 3, 1500000, _IFrameInterval);
            mMediaCodecRecorder.setInput(_CameraConf, false);
        }

        _CameraConf.startPreview();
        _AudioSource.create();
        _RotationObserver.start();
        _Recorder.setVideoRotation(_RotationObserver.getRotation());
        if (_ClipManager.isEditorMode()) {
            requestNextStep();
        }
    }
    /**
     * The initiator is detached first, which stops any recording in progress while the camera and
     * audio are still running. join then waits for the recorder.
     */
    public void onPause(){
        _Active = false;
        _RotationObserver.stop();
        detachCurrentInitator();
        if (mMediaCodecRecorder != null) {
            mMediaCodecRecorder.removeInput(_CameraConf);
            mMediaCodecRecorder.release();
        }
        _CameraConf.stopPreview();
        _AudioSource.destroy();
        _Recorder.join();
    }

    public void onDestroy(){
        _CameraConf.onDestroy();
        _AudioSource.release();
        _Recorder.onDestroy();
    }

    /**
     * Also true when the remaining duration has gone negative, not just when it is exactly zero.
     */
    public boolean isDurationLimitReached() {
        return _ClipManager.getRemainingDuration() <= 0;
    }

//***********************************************************
//  Initiator
//***********************************************************

    /** 获取发起者 */
    public Initiator getInitiator() {
        return _Initiator;
    }

    /**
     * 是否有发起者.<br/>
     * 用于判断界面当前的操作能否执行.
     */
    public boolean hasInitiator() {
        return _Initiator != null;
    }

    /**
     * 跟踪操作发起者
     * @return 若返回false,表示不能启动,即正在录制.
     */
    public boolean attachInitiator(Initiator initiator) {
        // Refused only while recording. Otherwise the new initiator replaces the old one without
        // calling the old one's onDetachInitiator.
        if(isRecording()){
            Log.e(TAG, "Cannot attach initiator when recording");
            return false;
        }

        _Initiator = initiator;
        if(_Binding != null) { _Binding.onInitiatorChange(initiator); }

        return true;
    }

    public void detachInitiator(Initiator initiator) {
        // Passing null while no initiator is attached still matches. In that case a recording
        // started through requestRecorderStart() with no initiator is stopped.
        if(initiator != _Initiator) { return; }

        requestRecorderStop(initiator);
        _Initiator = null;
        // Binding listeners receive the current initiator, which is now null.
        if(initiator != null) {
            initiator.onDetachInitiator(this);
        }
        if(_Binding != null) { _Binding.onInitiatorChange(_Initiator); }
    }

//***********************************************************
//  Recorder
//***********************************************************

    public boolean isRecording() { return _State == State.STARTED; }

    public String  getOutput()   { return _Output;  }

    public void setState(State state) {
        _State = state;
        if(_Binding != null) {
            _Binding.onStateChange(state);
        }
    }

    public State getState() {
        return _State;
    }

    private State _State = State.IDLE;
    private String _Output;
    private Clip _CurrentData;

    public void requestRecorderStart() {
        requestRecorderStart(null);
    }

    /**
     * The checks run in this order: activity active, clip manager ready, initiator match, camera
     * session, video source, duration limit, output file, then startRecord. Each failed check
     * returns false and leaves the state IDLE. The last clip is deselected even if a later check
     * rejects the start. A null initiator matches only when none is attached.
     */
    public boolean requestRecorderStart(Initiator initiator) {

        Log.i("Recorder9", "requestRecorderStart");
        Assert.assertEquals(State.IDLE, _State);
        _ClipManager.setLastClipSelected(false);
        if(!_Active) {
            Log.e(TAG, "ignore start request before activity resume");
            return false;

        }

        if(! _ClipManager.isReady()) {
            _Client.onFileCreationFailure();
            return false;
        }
        if(_Initiator != initiator) {
            Log.e(TAG, "Ignoring start request because of mismatched initiator");
            return false;
        }

        if(!_CameraConf.hasSession()){
            Log.e(TAG, "Ignoring start request because of absentation of camera capture session!");
            return false;
        }

        // Hardware path: the MediaCodecRecorder fed by the camera. Software path: the camera's
        // PreviewSource9, which must exist and be ready.
        _Recorder.enableMediaCodec(mMediaCodecHardwareSupported && mMediaCodecUserSelected);
        if (mMediaCodecHardwareSupported && mMediaCodecUserSelected)
            _Recorder.setRecorder(mMediaCodecRecorder);
        else {
            PreviewSource9 video_source = _CameraConf.getSource();
            if (null == video_source || !video_source.isReady()){
                Log.w(TAG, "ignore start request because camera is not ready");
                return false;
            }
            _Recorder.setVideoSource(video_source);
        }
        if(isDurationLimitReached()) {
            Log.i(TAG, "duration limit has been reached", new Exception());
            return false;
        }

        String output_path = _ClipManager.newFilename(".mov");
        if(output_path == null){
            _Client.onFileCreationFailure();
            return false;
        }
        _Output = output_path;

        _Recorder.setOutputPath(output_path, "mov");
        _Recorder.setAudioSource(_AudioSource);
        Log.i(TAG,"RRR RemainDuration: "+_ClipManager.getRemainingDuration());
        // The remaining duration becomes the recorder's own limit, so the recorder stops on its
        // own at the cap and reports onLimitReached.
        _Recorder.setDurationLimit(_ClipManager.getRemainingDuration());
        // A null result means the start failed: the client is told, and the state stays IDLE.
        _CurrentData = _Recorder.startRecord();
        if(_CurrentData == null) {
            _Client.onRecorderStartFailure();
            return false;
        }
        _ClipManager.onRecordStart(_CurrentData);
        setState(State.STARTED);

        Log.w("Recorder9", "requestRecorderStart OK");
        return true;
    }

    public void detachCurrentInitator() {
        detachInitiator(getInitiator());
    }

    /**
     * Does nothing unless the initiator matches and the state is STARTED. The clip gets its
     * duration from the recorder before it goes to the clip manager. The sources are cleared so
     * the next start has to set them again.
     */
    private void requestRecorderStop(Initiator initiator) {
        Log.i("Recorder9", "requestRecorderStop");
        if(_Initiator != initiator) {
            Log.e(TAG, "Ignoring stop request because of mismatched initiator");
            return;
        }

        if(_State != State.STARTED) {  return; }

        _Recorder.stopRecord();
        _CurrentData.setDurationMilli(_Recorder.getClipDuration());
        _ClipManager.onRecordStop(_CurrentData);
        setState(State.IDLE);
        _CurrentData = null;
        _Recorder.setVideoSource(null);
        _Recorder.setRecorder(null);
        _Recorder.setAudioSource(null);
        Log.w("Recorder9", "requestRecorderStop OK");
    }

    private final ACaptureDevice.Callback _AudioCallback = new ACaptureDevice.Callback(){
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

    private Recorder9.OnFeedbackListener _FeedbackListener = new Recorder9.OnFeedbackListener(){
        @Override
        public void onLimitReached(Recorder9 rec, long timestamp){
            // Detaches the current initiator, which stops the recording and notifies both the
            // initiator and the binding.
            detachInitiator(_Initiator);
        }

        @Override
        public void onProgress(Recorder9 rec, long timestamp){
            _ClipManager.onRecordProgress(timestamp);
        };

        @Override
        public void OnCompletion(Recorder9 rec) {
            if(_Binding!=null) _Binding.onCompletion(rec);
            // Once the total duration reaches the maximum, the binding is notified and
            // requestNextStep is tried. That step still needs the session to be unlocked and
            // publishing to be complete.
            if(_ClipManager.getDuration()>=_ClipManager.getMaxDuration()){
                _Binding.onRecordMax();
               requestNextStep();
            }
        }

        @Override
        public void OnRecorderTaskCompletion(Recorder9 rec, RecorderTask task) {
            // Scans from the newest clip and marks only the first clip whose src equals the
            // finished task's file as COMPLETED. The binding is then sent IDLE so it refreshes.
            String file = task.getVideoFile();
            for(int i = _ClipManager.getClipCount()-1;i>=0;i--){
                if(_ClipManager.getClip(i).src.equals(file)){
                    _ClipManager.getClip(i).setState(Clip.State.COMPLETED);
                    if(_Binding!=null) _Binding.onStateChange(State.IDLE);
                    break;
                }
            }
        }

        @Override
        public void onError(Recorder9 mVideoCapture9, Throwable e) {
            // Every recorder error is reported to the client as the no-memory case.
            _Client.onRecorderNoMemory();
        }
    };

    @Override
    public void onError(CameraClient client, int rc) {
        _Client.onCameraError(rc);
    }

    public interface Initiator {

        void onDetachInitiator(RecorderSession session);
    }

    public enum State {
        IDLE, STARTED
    }

    /**
     * Forwards each display rotation change to the recorder while the observer runs between
     * onResume and onPause.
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

    private static final String KEY_BEAUTY_ON = "KEY_BEAUTY_ON";
    private static final String KEY_RELATED_BEAUTY_ON = "KEY_RELATED_BEAUTY_ON";

    /**
     * Overrides the beauty flags set in the constructor. A missing key reads as false.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            isBeautyOn=savedInstanceState.getBoolean(KEY_BEAUTY_ON,false);
            isRelatedBeautyOn=savedInstanceState.getBoolean(KEY_RELATED_BEAUTY_ON,false);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_BEAUTY_ON,isBeautyOn);
        outState.putBoolean(KEY_RELATED_BEAUTY_ON,isRelatedBeautyOn);
    }

    /**
     * Unloads the project once the last remaining clip has been removed.
     */
    public void removeLastClip() {
        _ClipManager.removeLastClip(null);
        if(_ClipManager.isEmpty()) {
            _ClipManager.unloadProject();
        }
    }


//*********************************************************************
//  导航状态
//***********************************************************

    public boolean isLocked(){
        // Locked while an initiator is attached or a recording runs; saving and advancing are
        // blocked then.
        return hasInitiator() || isRecording();
    }

    public void save(){
        _ClipManager.closeProject();
    }

    public boolean isPublishCompleted(){
       return _Recorder.isPublishCompleted();
    }

    public boolean isSavable(){
        return  !_ClipManager.isEmpty() && !isLocked() && isPublishCompleted();
    }

    /**
     * Needs the minimum duration to be reached and the session to be unlocked. It returns false
     * while publishing is incomplete, so a caller can retry later. The project is saved before the
     * client moves on.
     */
    public boolean requestNextStep(){
        if(_ClipManager.isMinDurationReached() && ! isLocked()) {
            if (!isPublishCompleted()) return false;
            _ClipManager.saveProject();
            _Client.nextStep();
            return true;
        }
        return false;
    }

}
