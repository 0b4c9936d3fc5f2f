/*
 * Connects a recorder session to the recorder screen's views and relays events between them. The
 * constructor sizes the camera frame to the session's video dimensions and builds one small
 * binding per control, each of which finds its own view under the root. Camera callbacks fan out
 * to callbacks registered with addCallback. Clip events fan out to the registered clip listeners
 * and then refresh the affected controls. Session events all go through notifyObservers, which
 * refreshes the cancel, gallery and save controls before observers receive the session.
 */
package com.duanqu.qupai.recorder;

import android.view.View;

import com.duanqu.qupai.android.camera.CameraClient;
import com.duanqu.qupai.android.widget.AspectRatioLayout;
import com.duanqu.qupai.media.Recorder9;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.utils.Assert;
import com.duanqu.qupai.utils.Observable;

import java.util.ArrayList;

/**
 * Implements both camera and clip-manager callback interfaces, so one instance can take those
 * events and pass them on to its own registered lists and controls.
 */
public class RecorderBinding extends Observable implements CameraClient.Callback, ClipManager.OnClipChangeListener, ClipManager.Listener {

    private final RecorderSession         _Session;
    private final Tracker                 _Tracker;
    private final SelfTimerModel _SelfTimer;

    public RecorderBinding(final RecorderSession session, final SelfTimerModel self_timer, final Tracker tracker, final View root) {
        _Session = session;
        _SelfTimer = self_timer;
        _Tracker = tracker;
        // The cast needs the camera_frame view to be an AspectRatioLayout, or a ClassCastException
        // is thrown. If the view is absent, the next line fails with a NullPointerException.
        final AspectRatioLayout camera_frame = (AspectRatioLayout) root.findViewById(R.id.camera_frame);
        camera_frame.setOriginalSize(session.getVideoWidth(),session.getVideoHeight());
        // Cancel and next-step set their click listener right away, so their views must exist; the
        // gallery and save bindings accept a missing view and skip all later work.
        _CancelButton = new CancelButtonBinding(root);
        _NextStepButton = new NextStepButtonBinding(root);
        _Timeline = new TimelineBinding(root,_Session.getClipManager());
        _GalleryButton = new GalleryButtonBinding(root);
        _SaveButton=new SaveButtonBinding(root);
    }

    public CameraClient getCameraClient() { return _Session.getCamera(); }

    public RecorderSession      getSession() { return _Session; }
    public SelfTimerModel getSelfTimer() { return _SelfTimer; }

    @Override
    public void onDeviceAttach(final CameraClient client) {
        // Callbacks run in the order they were added. Adding one to the list while this loop runs
        // would make the ArrayList iterator throw ConcurrentModificationException.
        for(CameraClient.Callback cb : _CallbackList) {
            cb.onDeviceAttach(client);
        }
    }

    @Override
    public void onCaptureUpdate(final CameraClient client) {
        for(CameraClient.Callback cb : _CallbackList) {
            cb.onCaptureUpdate(client);
        }
    }

    @Override
    public void onDeviceDetach(final CameraClient client) {
        for(CameraClient.Callback cb : _CallbackList) {
            cb.onDeviceDetach(client);
        }
    }

    @Override
    public void onSessionAttach(final CameraClient client) {
        for(CameraClient.Callback cb : _CallbackList) {
            cb.onSessionAttach(client);
        }
    }

    @Override
    public void onSessionDetach(final CameraClient client) {
        for(CameraClient.Callback cb : _CallbackList) {
            cb.onSessionDetach(client);
        }
    }

    /**
     * Unlike the two clip listener lists, this list has no duplicate check and no removal method,
     * so a callback added twice gets every event twice.
     */
    private final ArrayList<CameraClient.Callback> _CallbackList = new ArrayList<CameraClient.Callback>();

    public void addCallback(final CameraClient.Callback callback) {
        _CallbackList.add(callback);
    }

	/**
	 * All three session events ignore their argument and send the same notification, with the
	 * session as its content.
	 */
	public void onInitiatorChange(final RecorderSession.Initiator initiator) {
        notifyObservers(_Session);
	}

	public void onStateChange(final RecorderSession.State state) {
        notifyObservers(_Session);
	}

    public void onCompletion(final Recorder9 rec) {
        notifyObservers(_Session);
    }

    @Override
    public void notifyObservers(final Object content) {
        // Button state is refreshed before observers run, so observers that read the views see the
        // current enablement. The next-step button is not refreshed here because it depends only
        // on clip duration.
        _CancelButton.update();
        _GalleryButton.update();
        _SaveButton.update();
        super.notifyObservers(content);
    }

    public void setQuitCheckable(final boolean bool) {
        // onChecked ignores the flag and clears the cancel view's activated state for any value
        // passed.
        _CancelButton.onChecked(bool);
    }

    private final ArrayList<ClipManager.OnClipChangeListener> _ClipChangeListenerList = new ArrayList<ClipManager.OnClipChangeListener>();

    public void addClipChangeListener(final ClipManager.OnClipChangeListener listener) {
        // Registering the same listener twice fails this assertion instead of leading to double
        // delivery.
        Assert.assertFalse(_ClipChangeListenerList.contains(listener));
        _ClipChangeListenerList.add(listener);
    }

    public void removeClipChangeListener(final ClipManager.OnClipChangeListener listener) {
        // remove returns false for a listener that was never added, so each removal must match an
        // earlier addClipChangeListener.
        final boolean succ = _ClipChangeListenerList.remove(listener);
        Assert.assertTrue(succ);
    }

    @Override
    public void onClipListChange(final ClipManager manager, final int event) {
        // Only the ClipManager.Listener list is told about list changes; listeners added through
        // addClipChangeListener hear only per-clip changes in onClipChange.
        for(ClipManager.Listener l : _ListenerList) {
            l.onClipListChange(manager, event);
        }
        // For example, after the first clip is added the gallery button is hidden, and next-step
        // becomes enabled once the total reaches the minimum duration.
        _GalleryButton.update(manager);
        _NextStepButton.update(manager);
        _Timeline.update();
        _SaveButton.update();
    }

    @Override
    public void onClipChange(final ClipManager manager, final Clip clip) {
        for (ClipManager.OnClipChangeListener l : _ClipChangeListenerList) {
            l.onClipChange(manager, clip);
        }
        // A change to one clip can alter the total duration, so next-step and the timeline are
        // refreshed. Gallery visibility and save do not depend on a single clip's content, so they
        // are left unchanged here.
        _NextStepButton.update(manager);
        _Timeline.update();
    }

    private final ArrayList<ClipManager.Listener> _ListenerList = new ArrayList<ClipManager.Listener>();

    private AspectRatioLayout _CameraFrame;
    private final CancelButtonBinding _CancelButton;
    private final GalleryButtonBinding _GalleryButton;
    private final NextStepButtonBinding _NextStepButton;
    private final TimelineBinding _Timeline;
    private final SaveButtonBinding _SaveButton;

    public void addListener(final ClipManager.Listener listener) {
        Assert.assertFalse(_ListenerList.contains(listener));
        _ListenerList.add(listener);
    }

    public void removeListener(final ClipManager.Listener listener) {
        final boolean succ = _ListenerList.remove(listener);
        Assert.assertTrue(succ);
    }

    public ClipManager getClipManager() {
        return _Session.getClipManager();
    }

    public void onRecordMax() {
        // Reaching the maximum only records a tracking event here; the recording itself is not
        // stopped by this method.
        _Tracker.track(R.id.qupai_event_record_autonext);
    }

    private class CancelButtonBinding implements View.OnClickListener {

        private final View _View;

        CancelButtonBinding(View root) {
            _View = root.findViewById(R.id.closeBtn);
            _View.setOnClickListener(this);
        }

        void update() {
            // Closing is allowed only while the session is unlocked and its publish has completed.
            _View.setEnabled(!_Session.isLocked()&&_Session.isPublishCompleted());
        }

        void onChecked(final boolean bool) {
            _View.setActivated(false);
        }

        @Override
        public void onClick(final View v) {
            // The session's client handles the actual cancel.
            _Session.getClient().cancelSession();
        }
    }

    private class NextStepButtonBinding implements View.OnClickListener {

        private final View _View;

        NextStepButtonBinding(View root) {
            _View = root.findViewById(R.id.nextBtn);
            _View.setOnClickListener(this);
        }

        void update(final ClipManager cm) {
            // The button is enabled once the clips together reach the clip manager's minimum
            // duration.
            _View.setEnabled(cm.isMinDurationReached());
        }

        @Override
        public void onClick(final View v) {
            // The manual-next event is tracked only when the session accepts the request, so
            // refused taps are not counted.
            if(_Session.requestNextStep()) {
                _Tracker.track(R.id.qupai_event_record_manualnext);
            }
        }
    }

    private class GalleryButtonBinding implements View.OnClickListener {

        private View _View;

        GalleryButtonBinding(View root) {
            _View = root.findViewById(R.id.btn_gallery);
            // The gallery button is optional in the layout; both update methods return early when
            // the view is missing.
            if(null==_View)return;
            _View.setOnClickListener(this);
        }

        void update(final ClipManager cm) {
            if(null==_View)return;
            // The button is shown only while no clip exists. GONE also removes it from the layout.
            final int visibility = cm.isEmpty() ? View.VISIBLE : View.GONE;
            // Visibility is set through the tracker and not directly on the view.
            _Tracker.setVisibility(_View, visibility);
        }

        void update(){
            if(null==_View)return;
            // Enablement follows only the session lock, apart from the visibility set above.
            _View.setEnabled(!_Session.isLocked());
        }

        @Override
        public void onClick(View v) {
            // The click is tracked before the gallery page is opened.
            _Tracker.onClick(v);
            _Session.getClient().openGalleryPage();
        }
    }

    private class SaveButtonBinding implements View.OnClickListener{
        private final View _View;
        SaveButtonBinding(View root) {
            _View = root.findViewById(R.id.btn_save);
            // The save button is optional. A missing view gets no listener, so onClick cannot fire
            // for it.
            if(null==_View)return;
            _View.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            _Tracker.onClick(v);
            _Session.save();
        }

        private void update() {
            if(null==_View)return;
            // The button is enabled whenever the session reports that it can be saved.
            _View.setEnabled(_Session.isSavable());
        }
    }
}
