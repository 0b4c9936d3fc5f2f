/*
 * Drives the delete-clip button with a two-tap flow. The first tap selects the last committed
 * clip, and a tap while it is selected removes that clip through the recorder session. The
 * button's enabled state follows the session lock through Observer updates, and its activated
 * state and visibility follow clip list changes. When a face client is supplied, it is told to
 * drop the data for the removed clip's source file.
 */
package com.duanqu.qupai.recorder;

import android.view.View;

import com.duanqu.qupai.face.faceplusplus.FaceDetectClient;
import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.utils.Observable;
import com.duanqu.qupai.utils.Observer;

public class DeleteButtonBinding
    implements View.OnClickListener,Observer,ClipManager.Listener {

    private final View _View;
    private final RecorderSession _Mediator;
    private final ClipManager _ClipManager;
    private final Tracker _Tracker;
    private FaceDetectClient _FaceClient;

    public DeleteButtonBinding(View btn,
                               RecorderBinding mediator, Tracker tracker) {
        _View = btn;

        _Mediator = mediator.getSession();
        _View.setOnClickListener(this);
        _ClipManager = _Mediator.getClipManager();
        _Tracker = tracker;
        mediator.addObserver(this);
        mediator.addListener(this);
    }

    // The face detect client drops a clip's face task and template along with the clip.
    public DeleteButtonBinding(View btn,
                               RecorderBinding mediator, Tracker tracker,
                               FaceDetectClient faceClient) {
        _View = btn;

        _Mediator = mediator.getSession();
        _View.setOnClickListener(this);
        _ClipManager = _Mediator.getClipManager();
        _Tracker = tracker;
        mediator.addObserver(this);
        mediator.addListener(this);
        _FaceClient = faceClient;
    }

    @Override
    public void onClick(View v) {

        _Tracker.onClick(v);

        // Second tap: the clip is already selected, so it is deleted.
        if( _ClipManager.isLastClipSelected() ) {
            if (_FaceClient != null) {
                String src = _ClipManager.getClip(_ClipManager.getClipCount() - 1).src;
                _FaceClient.removeTemplateWrapper(src);
                _FaceClient.removeTaskByVideoFile(src);
            }
            _Mediator.removeLastClip();
        } else {
            // First tap: the button is activated only if a clip was actually selected, which is
            // false when the track has no clips.
            boolean activated = _ClipManager.setLastClipSelected(true);
            _View.setActivated(activated);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        _View.setEnabled(! _Mediator.isLocked());
    }

    @Override
    public void onClipListChange(ClipManager manager, int event) {
        _View.setActivated(manager.isLastClipSelected());
        // The button is hidden whenever the connection reports no clips.
        _View.setVisibility(_ClipManager.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
