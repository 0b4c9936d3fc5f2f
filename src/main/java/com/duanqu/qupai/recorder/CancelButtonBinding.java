/*
 * Ties the recorder's cancel button to its session. The button is enabled only while the session
 * is unlocked and publishing has completed, which is rechecked on each notification from
 * RecorderBinding. A click records a tracking event and asks the session's client to cancel.
 */
package com.duanqu.qupai.recorder;

import android.view.View;

import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.utils.Observable;
import com.duanqu.qupai.utils.Observer;

public class CancelButtonBinding implements Observer, View.OnClickListener {

    private final View          _View;

    private final RecorderSession _Session;

    private final Tracker   _Tracker;

    public CancelButtonBinding(View view, Tracker tracker, RecorderBinding binding) {

        _View = view;

        _Session = binding.getSession();

        _Tracker = tracker;

        view.setOnClickListener(this);

        // The enabled state is not set here, so the view keeps its own state until the first
        // notification.
        binding.addObserver(this);
    }

    @Override
    public void update(Observable observable, Object content) {

        _View.setEnabled(!_Session.isLocked() && _Session.isPublishCompleted());
    }

    @Override
    public void onClick(View v) {

        _Tracker.track(R.id.qupai_event_record_quit);

        _Session.getClient().cancelSession();
    }
}
