/*
 * Binds a self-timer button to a SelfTimerModel. A click starts or stops the timer, and session
 * updates and clip list changes refresh the button's activated and enabled states.
 */
package com.duanqu.qupai.recorder;

import android.view.View;

import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.utils.Observable;
import com.duanqu.qupai.utils.Observer;

public class SelfTimerButtonBinding
        implements Observer
        ,          View.OnClickListener
        ,          ClipManager.Listener
{

    public
    SelfTimerButtonBinding(View view, RecorderBinding binding, Tracker track) {
        _View = view;
        _View.setOnClickListener(this);
        _Tracker = track;
        _Model = binding.getSelfTimer();
        binding.addObserver(this);
        binding.addListener(this);
    }

    @Override
    public void
    update(Observable observable, Object data) {
        // The observer data is cast to RecorderSession, so any other payload would throw
        // ClassCastException.
        update((RecorderSession) data);
    }

    private void
    update(RecorderSession session) {
        {
            boolean activated = _Model.isStarted();
            // The tracker is told only when activation actually flips, not on every update.
            if(activated != _View.isActivated()) {
                _View.setActivated(activated);
                _Tracker.onActivatedChange(_View);
            }
        }

        {
            // A running timer keeps the button enabled so it can be cancelled; otherwise the
            // button is disabled while recording. At the duration limit it is always disabled.
            boolean enabled = ! session.isDurationLimitReached()
                    &&        (_Model.isStarted() || ! session.isRecording())
                    ;
            _View.setEnabled(enabled);
        }
    }

    @Override
    public void
    onClick(View v) {
        _Tracker.onClick(v);

        // The toggle direction comes from the view's activated state, which update copies from the
        // model.
        if(_View.isActivated()) {
            _Model.stopSelfTimer();
        } else {
            _Model.startSelfTimer(_Tracker);
        }
    }

    @Override
    public void
    onClipListChange(ClipManager manager, int event) {
        update(_Model.getSession());
    }

    private final View _View;

    private final SelfTimerModel _Model;

    private final Tracker _Tracker;

}
