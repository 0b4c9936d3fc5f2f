/*
 * Relays events between a recorder session and the UI. RecorderSession.setBinding installs this
 * object as the camera client's callback and as both clip-manager listeners. It then passes each
 * camera event to every registered CameraClient.Callback, clip-list changes to every
 * ClipManager.Listener and current-clip changes to every OnClipChangeListener. Initiator, state
 * and completion changes become notifyObservers calls that carry the session, so observers read
 * the new values from the session itself. Clip listeners must be added once and removed only when
 * present, as the assertions require.
 */
package com.duanqu.qupai.recorder;

import com.duanqu.qupai.android.camera.CameraClient;
import com.duanqu.qupai.media.Recorder9;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.utils.Assert;
import com.duanqu.qupai.utils.Observable;

import java.util.ArrayList;

public class RecorderBinding extends Observable
        implements CameraClient.Callback, ClipManager.OnClipChangeListener, ClipManager.Listener {
    /**
     * The camera client belongs to the session; this is the same instance the session points at
     * this binding through setCallback.
     */
    public CameraClient getCameraClient(){
        return _Session.getCamera();
    }

    /**
     * Only stores references; the binding receives no events until the session's setBinding
     * registers it.
     */
    public RecorderBinding(RecorderSession session,SelfTimerModel self_timer,Tracker tracker){
        _Session = session;
        _SelfTimer=self_timer;

        _Tracker = tracker;
    }

    public RecorderSession getSession() {
        return _Session;
    }

    public SelfTimerModel getSelfTimer() {
        return _SelfTimer;
    }

    @Override
    public void onDeviceAttach(CameraClient client) {
        // Callbacks run in registration order, and each one receives the same client instance.
        for(CameraClient.Callback cb : _CallbackList){
            cb.onDeviceAttach(client);
        }
    }
    
    @Override
    public void onCaptureUpdate(CameraClient client) {
        for(CameraClient.Callback cb : _CallbackList){
            cb.onCaptureUpdate(client);
        }
    }

    @Override
    public void onDeviceDetach(CameraClient client) {
        for(CameraClient.Callback cb : _CallbackList){
            cb.onDeviceDetach(client);
        }
    }

    @Override
    public void onSessionAttach(CameraClient client) {
        for(CameraClient.Callback cb : _CallbackList){
            cb.onSessionAttach(client);
        }
    }

    @Override
    public void onSessionDetach(CameraClient client) {
        for(CameraClient.Callback cb : _CallbackList){
            cb.onSessionDetach(client);
        }
    }

    /**
     * Unlike the two clip listener lists, this list has no duplicate check, so a callback added
     * twice is called twice for each event.
     */
    final private ArrayList<CameraClient.Callback> _CallbackList = new ArrayList<CameraClient.Callback>();
    public void addCallback(CameraClient.Callback callback){

        _CallbackList.add(callback);
    }

    /**
     * The initiator argument is not passed on; observers receive the session and can query
     * getInitiator or getState themselves.
     */
    public void onInitiatorChange(RecorderSession.Initiator initiator){
        notifyObservers(_Session);
    }

    public void onStateChange(RecorderSession.State state){

        notifyObservers(_Session);
    }

    public void onCompletion(Recorder9 rec) {

        notifyObservers(_Session);
    }

    private final ArrayList<ClipManager.OnClipChangeListener> _ClipChangeListenerList = new ArrayList<ClipManager.OnClipChangeListener>();
    public void addClipChangeListener(ClipManager.OnClipChangeListener listener){

        // Adding the same listener twice fails the assertion rather than delivering each event
        // twice.
        Assert.assertFalse(_ClipChangeListenerList.contains(listener));

        _ClipChangeListenerList.add(listener);
    }

    public void removeClipChangeListener(ClipManager.OnClipChangeListener listener){

        // remove returns false for a listener that was never added, and the assertion rejects
        // that.
        boolean succ = _ClipChangeListenerList.remove(listener);

        Assert.assertTrue(succ);
    }

    /**
     * Goes to the ClipManager.Listener list, not to the clip-change list; the session registers
     * this binding for both kinds of event.
     */
    public void onClipListChange(ClipManager manager, int operate) {

        for(Listener l : _ListenerList){
            l.onClipListChange(manager, operate);
        }
    }

    public void onClipChange(ClipManager manager, Clip currentClip) {

        for(ClipManager.OnClipChangeListener l : _ClipChangeListenerList){
            l.onClipChange(manager, currentClip);
        }
    }

    private final ArrayList<ClipManager.Listener> _ListenerList = new ArrayList<ClipManager.Listener>();

    public void addListener(ClipManager.Listener listener){

        Assert.assertFalse(_ListenerList.contains(listener));

        _ListenerList.add(listener);
    }
    public void removeListener(ClipManager.Listener listener){

        boolean succ = _ListenerList.remove(listener);

        Assert.assertTrue(succ);
    }

    public ClipManager getClipManager() {
        return _Session.getClipManager();
    }


    /**
     * The session calls this after a completion once the clip total has reached the maximum
     * duration; the only effect is an auto-next tracking event.
     */
    public void onRecordMax() {
        _Tracker.track(R.id.qupai_event_record_autonext);
    }

    private final RecorderSession  _Session;
    private final SelfTimerModel _SelfTimer;

    private final Tracker _Tracker;
}
