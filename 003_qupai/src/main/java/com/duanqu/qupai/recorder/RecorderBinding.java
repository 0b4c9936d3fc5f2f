/*
 * Binds a recorder session to the recording screen's views and relays events between them. The
 * constructor sizes the camera frame to the session's video dimensions and creates bindings for
 * the cancel, next-step, gallery and save buttons and the timeline. Camera callbacks go to every
 * registered camera callback in the order added. Clip events go to clip listeners and then refresh
 * the next-step, gallery and save buttons and the timeline. Initiator, state and completion events
 * pass through notifyObservers, which refreshes the cancel, gallery and save buttons before the
 * Observable observers receive the session.
 */
package com.duanqu.qupai.recorder;

import android.view.View;

import com.duanqu.qupai.android.camera.CameraClient;
import com.duanqu.qupai.android.widget.AspectRatioLayout;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.media.Recorder9;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.recorder.ClipManager.Listener;
import com.duanqu.qupai.recorder.ClipManager.OnClipChangeListener;
import com.duanqu.qupai.sdk.R;
import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.utils.Assert;
import com.duanqu.qupai.utils.Observable;

import java.util.ArrayList;

public class RecorderBinding extends Observable implements CameraClient.Callback, OnClipChangeListener, Listener {

    private final RecorderSession _Session;
    private final Tracker _Tracker;

    private final SelfTimerModel _SelfTimer;

    /**
     * The root must hold camera_frame, closeBtn and nextBtn, because these are used without null
     * checks; btn_gallery and btn_save may be absent.
     */
    public RecorderBinding(final RecorderSession session, final SelfTimerModel self_timer, final Tracker tracker, View root) {
        _Session = session;
        _SelfTimer = self_timer;
        _Tracker = tracker;

        final VideoSessionCreateInfo create_info = session.getCreateInfo();
        final AspectRatioLayout camera_frame = (AspectRatioLayout) root.findViewById(R.id.camera_frame);

        // Hands the frame the session's output video width and height, so the preview layout
        // follows the recording size.
        camera_frame.setOriginalSize(
                create_info.getVideoWidth(),
                create_info.getVideoHeight());

        // The bindings are inner classes that read _Session and _Tracker, so those fields are
        // assigned first. The timeline gets the session's clip manager.
        _CancelButton = new CancelButtonBinding(root);
        _NextStepButton = new NextStepButtonBinding(root);
        _Timeline = new TimelineBinding(root, _Session.getClipManager());
        _GalleryButton = new GalleryButtonBinding(root);
        _SaveButton = new SaveButtonBinding(root);
    }

    public CameraClient getCameraClient() {
        return _Session.getCamera();
    }

    public RecorderSession getSession() { return  _Session; }

    public SelfTimerModel getSelfTimer() { return  _SelfTimer; }

    @Override
    public void onDeviceAttach(final CameraClient client) {
        // addCallback does not reject duplicates, so a callback added twice gets each camera event
        // twice.
        for(final CameraClient.Callback cb : _CallbackList) {
            cb.onDeviceAttach(client);
        }
    }

    @Override
    public void onCaptureUpdate(final CameraClient client) {
        for(final CameraClient.Callback cb : _CallbackList) {
            cb.onCaptureUpdate(client);
        }
    }

    @Override
    public void onDeviceDetach(final CameraClient client) {
        for(final CameraClient.Callback cb : _CallbackList) {
            cb.onDeviceDetach(client);
        }
    }

    @Override
    public void onSessionAttach(final CameraClient client) {
        for(final CameraClient.Callback cb : _CallbackList) {
            cb.onSessionAttach(client);
        }
    }

    @Override
    public void onSessionDetach(final CameraClient client) {
        for(final CameraClient.Callback cb : _CallbackList) {
            cb.onSessionDetach(client);
        }
    }

    private final ArrayList<CameraClient.Callback> _CallbackList = new ArrayList<CameraClient.Callback>();

    public void addCallback(final CameraClient.Callback callback) {
        _CallbackList.add(callback);
    }

    /**
     * The initiator, state and completion handlers ignore their argument and notify with the
     * session itself.
     */
    public void onInitiatorChange(RecorderSession.Initiator initiator) {
        notifyObservers(_Session);
    }

    public void onStateChange(RecorderSession.State state) {
        notifyObservers(_Session);
    }

    public void onCompletion(final Recorder9 rec) {
        notifyObservers(_Session);
    }

    public void onRecordMax() {
        // Only records a tracking event; observers are not notified.
        _Tracker.track(R.id.qupai_event_record_max);
    }
    @Override
    public void notifyObservers(Object content) {
        // Only the cancel, gallery and save buttons are refreshed here. The next-step button and
        // timeline change only on clip events.
        _CancelButton.update();
        _GalleryButton.update();
        _SaveButton.update();

        super.notifyObservers(content);
    }

    public void setQuitCheckable(boolean checkable) {
        _CancelButton.onChecked(checkable);
    }

    private final ArrayList<OnClipChangeListener> _ClipChangeListenerList = new ArrayList<OnClipChangeListener>();
    public void addClipChangeListener(final OnClipChangeListener listener) {
        // Registering a listener twice fails this assertion, and removing one that was never added
        // fails the assertion in the remove method.
        Assert.assertFalse(_ClipChangeListenerList.contains(listener));
        _ClipChangeListenerList.add(listener);
    }
    public void removeClipChangeListener(OnClipChangeListener listener) {
        boolean succ = _ClipChangeListenerList.remove(listener);
        Assert.assertTrue(succ);
    }

    @Override
    public void onClipListChange(ClipManager manager, int event) {
        // List-level changes go to _ListenerList, while single-clip changes go to
        // _ClipChangeListenerList.
        for(Listener l : _ListenerList) {
            l.onClipListChange(manager, event);
        }
        // The gallery button shows only while there are no clips, and next-step shows only once
        // the minimum duration is reached.
        _GalleryButton.update(manager);
        _NextStepButton.update(manager);
        _Timeline.update();
        _SaveButton.update();
    }

    @Override
    public void onClipChange(ClipManager manager, Clip clip) {
        for(OnClipChangeListener l : _ClipChangeListenerList) {
            l.onClipChange(manager, clip);
        }
        _NextStepButton.update(manager);
        _Timeline.update();
    }

    private final ArrayList<Listener> _ListenerList = new ArrayList<Listener>();

    public void addListener(Listener listener) {
        Assert.assertFalse(_ListenerList.contains(listener));
        _ListenerList.add(listener);
    }
    public void removeListener(Listener listener) {
        boolean succ = _ListenerList.remove(listener);
        Assert.assertTrue(succ);
    }


    public ClipManager getClipManager() {
        return _Session.getClipManager();
    }

    private AspectRatioLayout _CameraFrame;

    private class CancelButtonBinding implements View.OnClickListener {
        private final View _View;

        CancelButtonBinding(View root) {
            final View bind = root.findViewById(R.id.closeBtn);
            _View = bind;
            _View.setOnClickListener(this);
        }

        void update() {
            // Enabled only when the session is unlocked and its publish has completed.
            _View.setEnabled(! _Session.isLocked() && _Session.isPublishCompleted());
        }

        void onChecked(boolean bool) {
            _View.setActivated(false);
        }

        @Override
        public void onClick(final View v) {
            _Session.getClient().cancelSession();
        }
    }

    private final CancelButtonBinding _CancelButton;

    private class NextStepButtonBinding implements  View.OnClickListener {
        private final View _View;
        NextStepButtonBinding(View root) {
            final View bind = root.findViewById(R.id.nextBtn);
            _View = bind;
            _View.setOnClickListener(this);
        }

        void update(ClipManager cm) {
            // GONE rather than INVISIBLE, so the button also gives up its layout space.
            _View.setVisibility((cm.isMinDurationReached()) ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(final View v) {
            // A granted request logs a manual-next event. A refused one logs the minimum-duration
            // tutorial event.
            if(_Session.requestNextStep()) {
                _Tracker.track(R.id.qupai_event_record_manualnext);
            } else {
                _Tracker.track(R.id.qupai_event_record_min_tutorial);
            }
        }
    }

    private final NextStepButtonBinding _NextStepButton;

    private class GalleryButtonBinding implements View.OnClickListener {
        private View _View;
        GalleryButtonBinding(View root) {
            _View = root.findViewById(R.id.btn_gallery);
            // The gallery view is optional. With no view the listener is never set, and both
            // update methods return early.
            if(_View == null) return;

            _View.setOnClickListener(this);
        }

        void update(ClipManager cm) {
            if(_View == null) return;

            int visibility = cm.isEmpty() ? View.VISIBLE : View.GONE;
            // The visibility change goes through the tracker rather than being set on the view
            // directly.
            _Tracker.setVisibility(_View, visibility);
        }

        void update()
        {
            if(_View == null) return;

            _View.setEnabled(! _Session.isLocked());
        }

        @Override
        public void onClick(View v) {
            _Tracker.onClick(v);
            _Session.getClient().openGalleryPage();
        }
    }

    private final GalleryButtonBinding _GalleryButton;

    private class SaveButtonBinding implements View.OnClickListener {
        private final View _View;

        SaveButtonBinding(final View root) {
            final View bind = root.findViewById(R.id.btn_save);
            _View = bind;
            if(_View == null) return;

            _View.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            _Tracker.onClick(v);
            // The save button is enabled only while isSavable holds, as checked by update.
            _Session.save();
        }

        private void update() {
            if(_View == null) return;

            _View.setEnabled(_Session.isSavable());
        }
    }

    private final SaveButtonBinding _SaveButton;

    private final TimelineBinding _Timeline;
}
