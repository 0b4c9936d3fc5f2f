/*
 * Keeps a save button's enabled state in step with the recorder session and its clip list, and
 * saves the session when clicked. The constructor registers for both session observer updates and
 * clip list changes, and either one recomputes the enabled state.
 */
package com.duanqu.qupai.recorder;

import android.view.View;

import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.utils.Observable;
import com.duanqu.qupai.utils.Observer;

/**
 * @see ClipManager
 */
class SaveButtonBinding implements View.OnClickListener, ClipManager.Listener, Observer{
    public
    SaveButtonBinding(View view, RecorderBinding binding, Tracker tracker) {
        _View = view;
        _View.setOnClickListener(this);
        _Tracker = tracker;
        _Session = binding.getSession();
        _ClipManager = _Session.getClipManager();

        binding.addListener(this);
        binding.addObserver(this);
    }

    @Override
    public void
    onClick(View v) {
        _Tracker.onClick(v);
        _Session.save();
    }

    @Override
    public void
    update(Observable observable, Object content) {
        update();
    }

    @Override
    public void
    onClipListChange(ClipManager manager, int event) {
        update();
    }

    /**
     * Enabled only when there is at least one clip, the session is not locked and publishing has
     * completed.
     */
    private void
    update() {
        _View.setEnabled( ! _ClipManager.isEmpty() && ! _Session.isLocked() && _Session.isPublishCompleted());
    }

    private final View _View;
    private final ClipManager _ClipManager;
    private final Tracker _Tracker;
    private final RecorderSession _Session;
}
