/*
 * Drives the clip delete button in two steps. A first tap marks the newest clip as selected and
 * lights the button, and a second tap while it is selected removes that clip through the session.
 * Clip-list changes keep the highlight in step with the selection and hide the button when there
 * are no clips. Session notifications disable the button while the session is locked.
 */
package com.duanqu.qupai.recorder;

import android.view.View;

import com.duanqu.qupai.face.faceplusplus.FaceDetectClient;
import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.utils.Observable;
import com.duanqu.qupai.utils.Observer;

public class DeleteButtonBinding
        implements View.OnClickListener
        ,Observer
        ,ClipManager.Listener
{
    /**
     * Set only by the four-argument constructor; when null, deleting a clip skips the
     * face-detection cleanup.
     */
    private FaceDetectClient _FaceClient;
    private final View _View;
    private final RecorderSession _Mediator;
    private final ClipManager _ClipManager;
    private final Tracker _Tracker;

    /** Creates an instance and registers observers. */
    public DeleteButtonBinding(final View view, final RecorderBinding binding, final Tracker tracker) {
        _View = view;
        _Mediator = binding.getSession();

        _View.setOnClickListener(this);
        _ClipManager = _Mediator.getClipManager();
        _Tracker = tracker;

        binding.addObserver(this);
        binding.addListener(this);
    }

    public DeleteButtonBinding(final View view, final RecorderBinding binding, final Tracker tracker, FaceDetectClient faceClient) {
        _View = view;
        _Mediator = binding.getSession();

        _View.setOnClickListener(this);
        _ClipManager = _Mediator.getClipManager();
        _Tracker = tracker;

        binding.addObserver(this);
        binding.addListener(this);
        _FaceClient = faceClient;
    }
    @Override
    public void onClick(View v) {
        _Tracker.onClick(v);
        // First click selects the last clip, second click removes it.
        if (_ClipManager.isLastClipSelected()) {
            // Face data for the clip is dropped before removeLastClip, while getClipCount() - 1
            // still indexes the clip being deleted.
            if (_FaceClient != null) {
                _FaceClient.removeTemplateWrapper(_ClipManager.getClip(_ClipManager.getClipCount() - 1).videoFile);
                _FaceClient.removeTaskByVideoFile(_ClipManager.getClip(_ClipManager.getClipCount()-1).videoFile);
            }

            _Mediator.removeLastClip();
        } else {
            final boolean requested = _ClipManager.setLastClipSelected(true);
            // The button lights only if the clip manager accepted the selection.
            _View.setActivated(requested);
        }
    }

    @Override
    public void update(Observable object, Object content) {
        _View.setEnabled(!_Mediator.isLocked());
    }

    @Override
    public void onClipListChange(ClipManager manager, int event) {
        _View.setActivated(manager.isLastClipSelected());
        _View.setVisibility(_ClipManager.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
