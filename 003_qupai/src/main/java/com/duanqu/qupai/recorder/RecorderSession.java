/*
 * Coordinates one recording screen by wiring camera preview, audio capture, the Recorder9 encoder
 * and the ClipManager, and by starting and stopping clips for an attached Initiator. A start
 * succeeds only after onResume, with a ready clip manager, a matching initiator, a video source
 * and remaining duration; the Clip from startRecord then goes to the ClipManager. A clip stops
 * only through detachInitiator, called directly, from onPause or from the recorder's limit
 * callback. State and initiator changes reach the RecorderBinding once one is set. Beauty values
 * persist in SharedPreferences or the instance-state Bundle.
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
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.media.ACaptureDevice;
import com.duanqu.qupai.media.AudioCapture;
import com.duanqu.qupai.media.Recorder9;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.utils.Assert;
import com.duanqu.qupai.utils.DisplayUtil;

/**
 * Also acts as the camera's error listener and passes each error code to the client.
 */
public class RecorderSession implements CameraClient.OnErrorListener {

    private static final String TAG = "RecorderViewMediator";


    /**
     * Preference key under which setBeautyProgress stores the beauty level and getBeautyProgress
     * reads it back.
     */
    private static final String ASPECT_RATIO = "ASPECT_RATIO";//美颜参数
    /**
     * Tip flags share the preferences; this one defaults to true when unset, the close flag below
     * to false.
     */
    private static final String BEAUTYTIPSOPEN = "BEAUTYTIPSOPEN";
    private static final String BEAUTYTIPSCLOSE = "BEAUTYTIPSCLOSE";

    /**
     * The user choice starts true, but hardware support stays false until setMediaCodecSelected
     * runs, so MediaCodec recording is off until then.
     */
    private boolean mMediaCodecUserSelected = true;
    private boolean mMediaCodecHardwareSupported = false;

    private final CameraClient _CameraConf = new CameraClient();

    private final AudioCapture _AudioSource = new AudioCapture();

    private final Recorder9 _Recorder;

    private final ClipManager              _ClipManager;

    private final RecorderSessionClient    _Client;

    private final RotationObserver         _RotationObserver; // 方向监听
    private SharedPreferences              _Sharedprefer; //编辑区的参数

    /**
     * Registers this session as camera error listener, recorder feedback listener and audio
     * callback before any preview or recording. It then seeds camera content size, facing and the
     * beauty and flash view flags from the client's create info.
     */
    public RecorderSession(
            RecorderSessionClient   client,
            Recorder9               recorder,
            ClipManager             cm,
            SharedPreferences       sharedPre) {

        _Client         = client;
        _Recorder       = recorder;
        _ClipManager    = cm;

         VideoSessionCreateInfo info = _Client.getCreateInfo();

        _RotationObserver = new RotationObserver(client.getContext());

        _CameraConf.setOnErrorListener(this);
        // Display rotation is read once here; later rotation changes go only to the recorder
        // through RotationObserver.
        _CameraConf.setDisplayRotation(DisplayUtil.getDisplayRotation(client.getContext()));

        _Recorder.setFeedbackListener(_FeedbackListener);
        _CameraConf .setContentSize(info.getVideoWidth(),info.getVideoHeight());

        _AudioSource.setCallback(_AudioCallback);
        _Sharedprefer = sharedPre;

        setCameraFacing(info.getCameraFacing());
        setBeautyOn(info.getBeautySkinOn());
        setIsBeautyViewOn(info.getBeautySkinViewOn());
        setIsFlashLightViewOn(info.getFlashLight());
    }


    /**
     * 设置是否使用硬件加速录制 并配置相关参数
     */
    public void setMediaCodecSelected(boolean enable) {
        mMediaCodecUserSelected = enable;
        // Support is latched on API 18 or later and never cleared here, so once set it stays set
        // for the session.
        if(Build.VERSION.SDK_INT >= 18) {
            mMediaCodecHardwareSupported = true;
        }
        // Both flags must be true. requestRecorderStart tests the same pair to choose a
        // MediaCodecRecorder over a PreviewSource9, so the camera mode set here and the recorder
        // path stay matched only if this runs before a start.
        if(mMediaCodecHardwareSupported && mMediaCodecUserSelected) {
            _CameraConf.setFakeFrameRate(3, 50);
            _CameraConf.setMode(10);
        } else {
            _CameraConf.setMode(6);
        }
    }


    public void setCameraFacing(int i){
        _CameraConf.setCameraFacing(i);
    }

    public VideoSessionCreateInfo getCreateInfo(){
        return _Client.getCreateInfo();
    }

    public RecorderSessionClient getClient() { return _Client; }

    public Recorder9 getRecorder() {return _Recorder;}

    /**
     * Owner of a recording: only the attached initiator can start or stop a clip, and it receives
     * onDetachInitiator when detachInitiator releases it.
     */
    public interface Initiator {

        void onDetachInitiator(RecorderSession session);
    }

    /**
     * Until this is called, setState and initiator changes notify no binding; the binding also
     * receives clip, clip-list and camera callbacks.
     */
    public void setBinding(RecorderBinding binding) {
        _Binding = binding;

        _ClipManager.setOnClipChangeListener(binding);
        _ClipManager.setOnClipListChangeListener(binding);

        _CameraConf .setCallback(binding);
    }

    private RecorderBinding _Binding;

    /**
     * True between onResume and onPause; requestRecorderStart rejects any start while false.
     */
    private boolean _Active = false;
    private boolean isBeautyOn;
    private boolean isBeautyViewOn;
    private boolean isFlashLightViewOn;
    private boolean isRelatedBeautyOn;
    public void setBeautyProgress(int progress) {
        _Sharedprefer.edit().putInt(ASPECT_RATIO,progress).commit();
    }

    public int getBeautyProgress(){
       // Falls back to the create info value until something is stored, e.g. nothing saved and
       // create info 80 gives 80.
       return _Sharedprefer.getInt(ASPECT_RATIO,_Client.getCreateInfo().getBeautyProgress());
    }

    public boolean getBeautyTipsOpen(){
        return _Sharedprefer.getBoolean(BEAUTYTIPSOPEN,true);
    }

    public void setBeautyTipsOpen(boolean isOpen){
        _Sharedprefer.edit().putBoolean(BEAUTYTIPSOPEN,isOpen).commit();
    }

    public boolean getBeautyTipsClose(){
        return _Sharedprefer.getBoolean(BEAUTYTIPSCLOSE,false);
    }

    public void setBeautytipsclose(boolean isClose){
        _Sharedprefer.edit().putBoolean(BEAUTYTIPSCLOSE,isClose).commit();
    }

    public void setBeautyOn(boolean isBeautyOn) {
        this.isBeautyOn = isBeautyOn;
    }

    public boolean getBeautyOn() {
        return isBeautyOn;
    }

    public boolean isBeautyViewOn() {
        return isBeautyViewOn;
    }

    public void setIsBeautyViewOn(boolean isBeautyViewOn) {
        this.isBeautyViewOn = isBeautyViewOn;
    }

    public boolean isFlashLightViewOn() {
        return isFlashLightViewOn;
    }

    public void setIsFlashLightViewOn(boolean isFlashLightViewOn) {
        this.isFlashLightViewOn = isFlashLightViewOn;
    }

    public void setRelatedBeautyOn(boolean isRelatedBeautyOn) {
        this.isRelatedBeautyOn = isRelatedBeautyOn;
    }

    public boolean getRelatedBeautyOn() {
        return isRelatedBeautyOn;
    }

    public void onResume() {

        _Active = true;

        _CameraConf.startPreview();

        _AudioSource.create();

        // 方向
        _RotationObserver.start();

        // Automatic rotation is off, so the recorder uses only the observer's value, seeded here
        // with the current rotation.
        _Recorder.enableRotation(false);
        _Recorder.setVideoRotation(_RotationObserver.getRotation());

        // In editor mode the session tries to advance at once; requestNextStep still does nothing
        // unless its own conditions hold.
        if (_ClipManager.isEditorMode()) {

            requestNextStep();
        }
    }

    public void onPause() {

        // Clearing the flag first makes any start request during teardown fail.
        _Active = false;

        _RotationObserver.stop();

        // Stops any running clip before the preview and audio source go away. With no initiator
        // attached, the null argument still matches, so a clip started by requestRecorderStart()
        // is stopped here too.
        detachCurrentInitator();

        _CameraConf.stopPreview();

        _AudioSource.destroy();
    }


    /**
     * Frees camera and audio; it detaches nothing itself, and stopping a clip is left to onPause.
     */
    public void onDestroy() {

        _CameraConf.onDestroy();

        _AudioSource.release();
    }

    public boolean isDurationLimitReached() {

        // Uses <= so a negative remainder, e.g. -40 ms, also counts as reached.
        return _ClipManager.getRemainingDuration()<= 0;
    }

    public Initiator getInitiator() { return _Initiator; }

    public boolean hasInitiator() { return _Initiator != null; }

    /**
     * Refused only while recording; otherwise it replaces any current initiator without calling
     * onDetachInitiator on the old one.
     */
    public boolean attachInitiator(Initiator initiator) {

        if (isRecording()) {
            Log.e(TAG, "Cannot attach initiator when recording");
            return false;
        }

        _Initiator = initiator;

        if (_Binding != null) {
            _Binding.onInitiatorChange(_Initiator);
        }

        return true;
    }
    public void detachInitiator(Initiator initiator) {

        // A call for an initiator other than the current one does nothing.
        if (initiator != _Initiator) return;

        // Runs while _Initiator still equals the argument, because requestRecorderStop ignores a
        // mismatched initiator.
        requestRecorderStop(initiator);

        _Initiator = null;

        // After the stop, the initiator is cleared before listeners are told; the binding receives
        // the current initiator, which is now null.
        if(initiator != null) {
            initiator.onDetachInitiator(this);
        }
        if (_Binding != null) {
            _Binding.onInitiatorChange(_Initiator);
        }
    }


    /**
     * State marks whether a clip is being recorded now. RecordState only becomes STARTED on a
     * start request and no code here resets it.
     */
    public enum State {IDLE, STARTED}

    /**
     * Every state change is pushed to the binding when one is set.
     */
    public void setState(State state) {
        _State = state;
        if(_Binding != null) {
            _Binding.onStateChange(_State);
        }
    }
    public State getState() { return _State; }

    public enum RecordState {IDLE, STARTED}
    private String                _Output;

    private Initiator _Initiator;

    private State _State = State.IDLE;

    private RecordState _RecordState  = RecordState.IDLE;

    private Clip _CurrentData;

    public boolean isRecording() { return _State == State.STARTED; }

    public boolean isRecorded(){ return _RecordState == RecordState.STARTED;}

    public String getOutput() { return _Output; }

    public void requestRecorderStart() {
        requestRecorderStart(null);
    }

    /**
     * Each failed check returns false in this order: inactive session, clip manager not ready,
     * wrong initiator, missing recorder or camera source, duration used up, no output path, null
     * clip. Only when every check passes does the state move to STARTED.
     */
    public boolean requestRecorderStart(Initiator initiator) {
        // Set before any check, so a rejected start also makes isRecorded return true.
        _RecordState = RecordState.STARTED;
        Log.i("Recorder9", "requestRecorderStart");
        Assert.assertEquals(State.IDLE, _State);

        // The last clip is deselected even when the request is later rejected.
        _ClipManager.setLastClipSelected(false);

        if (!_Active) {

            Log.e(TAG, "ignore start request before activity resume");

            return false;
        }

        if (!_ClipManager.isReady()) {

            _Client.onFileCreationFailure();

            return false;
        }

        // A null initiator matches only when none is attached, which is how the no-argument
        // overload starts a clip.
        if (_Initiator != initiator) {

            Log.e(TAG, "Ignoring start request because of mismatched initiator");

            return false;
        }

        // 判断是否使用MediaCodec方式录制 , 不支持直接使用MediaRecorder录制
        _Recorder.enableMediaCodec(mMediaCodecHardwareSupported && mMediaCodecUserSelected);

        if(mMediaCodecHardwareSupported && mMediaCodecUserSelected) {
            MediaCodecRecorder recorder = _CameraConf.getRecorder();
            if(recorder == null) {
                return false;
            }
            _Recorder.setRecorder(recorder);
        } else {
            PreviewSource9 video_source = _CameraConf.getSource();
            if (video_source == null || !video_source.isReady()) {
                Log.w(TAG, "ignore start request because camera is not ready");
                return false;
            }
            _Recorder.setVideoSource(video_source);
        }

        if(isDurationLimitReached()) {
            Log.i(TAG, "duration limit has been reached", new Exception());
            return false;
        }

        // A null path means no file could be made, reported the same way as a clip manager that is
        // not ready.
        String output_path = _ClipManager.newFilename(".mov"); //生成临时文件

        if (output_path == null) {

            _Client.onFileCreationFailure();

            return false;
        }

        _Output = output_path;
        // 设置输出路径
        _Recorder.setOutputPath(output_path, _OutputFormat);

        // 设置音频
        _Recorder.setAudioSource(_AudioSource);

        // The whole remaining duration becomes the clip's limit, e.g. 9000 ms left allows this
        // clip at most 9000 ms before onLimitReached.
        Log.i(TAG,"RRR RemainDuration: " + _ClipManager.getRemainingDuration());
        // 设置剩余录制时长
        _Recorder.setDurationLimit(_ClipManager.getRemainingDuration());

        _CurrentData = _Recorder.startRecord();//开始录制

        if (_CurrentData == null) {

            _Client.onRecorderStartFailure();

            return false;
        }
        // The ClipManager learns of the clip before the state flips, so its listeners run while
        // isRecording is still false.
        _ClipManager.onRecordStart(_CurrentData);

        setState(State.STARTED);

        Log.w("Recorder9", "requestRecorderStart OK");

        return true;
    }

    public void detachCurrentInitator(){
        detachInitiator(getInitiator());
    }

    private void requestRecorderStop(Initiator initiator) {

        Log.i("Recorder9","requestRecorderStop");

        if (_Initiator != initiator) {

            Log.e(TAG,"Ignoring stop request because of mismatched initiator");

            return;
        }

        // With no clip running, only the initiator bookkeeping in detachInitiator happens.
        if (_State != State.STARTED) return;

        _Recorder.stopRecord();
        // _CurrentData is non-null here because STARTED is set only after startRecord returned a
        // clip; the length is read after stopRecord.
        _CurrentData.setDurationMilli(_Recorder.getClipDuration());

        _ClipManager.onRecordStop(_CurrentData);

        setState(State.IDLE);
        _CurrentData = null;

        // All sources are cleared, so the next start must supply a fresh recorder or video source
        // and the audio source again.
        _Recorder.setVideoSource(null);
        _Recorder.setRecorder(null);
        _Recorder.setAudioSource(null);

        Log.w("Recorder9","requestRecorderStop OK");
    }

    /**
     * Registered in the constructor but ignores every event.
     */
    private final ACaptureDevice.Callback _AudioCallback = new ACaptureDevice.Callback() {

        @Override public void onCallback(ACaptureDevice device, int what) {
        }
    };

    public ClipManager getClipManager() { return _ClipManager; }

    public CameraClient getCamera() { return _CameraConf; }

    /**
     * Started in onResume and stopped in onPause; each display rotation change goes straight to
     * the recorder.
     */
    private class RotationObserver extends DisplayRotationObserver {

        public RotationObserver(Context context) { super(context); }

        @Override protected void onRotationChange(int rotation) {
            _Recorder.setVideoRotation(rotation);
        }
    }

    public void removeLastClip() {

        _ClipManager.removeLastClip(null);

        // Removing the last remaining clip also unloads the project.
        if (_ClipManager.isEmpty()) _ClipManager.unloadProject();
    }


    /**
     * isSavable and requestNextStep both refuse while an initiator is attached or a clip is
     * recording.
     */
    public boolean isLocked() { return hasInitiator() || isRecording(); }

    public void save() {
        _ClipManager.closeProject();
    }

    public boolean isPublishCompleted(){
        return _Recorder.isPublishCompleted();
    }

    public boolean isSavable() {

        return !_ClipManager.isEmpty() && !isLocked() && isPublishCompleted();
    }

    /**
     * Returns true only when minimum duration is reached, nothing is locked and publishing is
     * done; the project is saved before the client moves on.
     */
    public boolean requestNextStep() {

        if (_ClipManager.isMinDurationReached() && !isLocked()) {
            if(isPublishCompleted()){ //合成线程工作完毕 方可跳转下一步
                _ClipManager.saveProject();
                _Client.nextStep();
                return true;
            }
            return false;

        }

        return false;
    }

    /**
     * Passed with every output path; the temporary file name uses the ".mov" extension separately.
     */
    static final String _OutputFormat = "mov";

    private  Recorder9.OnFeedbackListener _FeedbackListener = new Recorder9.OnFeedbackListener() {

        @Override
        public void onLimitReached(Recorder9 rec, long timestamp) {
            // Detaching the current initiator runs requestRecorderStop, so reaching the limit ends
            // the clip the same way a user stop does.
            detachInitiator(_Initiator);
        }

        @Override
        public void onProgress(Recorder9 rec, long timestamp) {
            _ClipManager.onRecordProgress(timestamp);
        }

        @Override
        public void OnCompletion(Recorder9 rec) {
            if(_Binding!=null){
                _Binding.onCompletion(rec);
            }
            //判断是否到达最大值
            if(_ClipManager.getDuration() >= _ClipManager.getMaxDuration()){
                _Binding.onRecordMax();
            }

        }

        /**
         * RecorderTask完成录制工作后调用
         */
        @Override
        public void OnRecorderTaskCompletion(Recorder9 rec, RecorderTask task) {
            // Walks from the newest clip back and marks only the first clip whose src equals the
            // task's file; a file with no matching clip changes nothing.
            String file  = task.getVideoFile();
            for (int i = _ClipManager.getClipCount() - 1; i >= 0; i--) {
                if(_ClipManager.getClip(i).src.equals(file)){
                    _ClipManager.getClip(i).setState(Clip.State.COMPLETED);
                    // The binding gets an IDLE state change, but _State itself is not changed.
                    if(_Binding!=null)
                        _Binding.onStateChange(RecorderSession.State.IDLE);
                    break;
                }
            }
        }

        @Override
        public void onError(Recorder9 rec, Throwable tr) {
            // Every recorder error is reported as out of memory, whatever the throwable.
            _Client.onRecorderNoMemory();
        }
    };
    @Override
    public void onError(CameraClient client, int error) {
        _Client.onCameraError(error);
    }

    private static final String KEY_BEAUTY_ON = "KEY_BEAUTY_ON";
    private static final String KEY_RELATED_BEAUTY_ON = "KEY_RELATED_BEAUTY_ON";

    /**
     * Only the two beauty flags survive recreation, each false when missing; a null bundle keeps
     * the current values.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            isBeautyOn = savedInstanceState.getBoolean(KEY_BEAUTY_ON,false);
            isRelatedBeautyOn =  savedInstanceState.getBoolean(KEY_RELATED_BEAUTY_ON,false);
        }
    }

    /**
     * The bundle must be non-null, as it is written to directly.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean(KEY_BEAUTY_ON,isBeautyOn);
        savedInstanceState.putBoolean(KEY_RELATED_BEAUTY_ON,isRelatedBeautyOn);
    }
}
