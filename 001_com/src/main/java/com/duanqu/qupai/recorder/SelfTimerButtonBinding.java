/*
 * Keeps the self-timer button in step with the recorder, and turns the button's clicks into start
 * or stop calls on the self-timer model. The constructor registers the binding as the recorder's
 * observer and clip-list listener, so both recorder notifications and clip-list changes end in the
 * same private update. That update recomputes the button's activated and enabled states from the
 * model and the current session.
 */
package com.duanqu.qupai.recorder;

import android.view.View;

import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.utils.Observable;
import com.duanqu.qupai.utils.Observer;

/**
 * 前端页面按钮事件绑定
 */
public class SelfTimerButtonBinding
        implements Observer, View.OnClickListener, ClipManager.Listener {

    private final View _View;
    private final SelfTimerModel _Model;
    private final Tracker _Tracker;

    public SelfTimerButtonBinding(View view, RecorderBinding recorder, Tracker tracker) {

        _View = view;
        _View.setOnClickListener(this);

        _Tracker = tracker;

        _Model = recorder.getSelfTimer();



        recorder.addObserver(this);

        recorder.addListener(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        update((RecorderSession)data);
    }

    private void update(RecorderSession session) {
        boolean activated = _Model.isStarted();
        // The tracker is told only when the activated state actually flips, not on every update.
        if ( activated != _View.isActivated() ){
            _View.setActivated(activated);

            _Tracker.onActivatedChange(_View);
        }

        // Recording with the timer off gives false. Reaching the duration limit gives false in
        // every case.
        boolean enabled = !session.isDurationLimitReached()
                && ( _Model.isStarted() || !session.isRecording() );

        _View.setEnabled(enabled);
    }

    @Override
    public void onClick(View view){

        _Tracker.onClick(view);

        // Chooses the action from the button's activated state, not by asking the model.
        if(_View.isActivated()){
            _Model.stopSelfTimer();
        } else {
            _Model.startSelfTimer();
        }
    }


    @Override
    public void onClipListChange(ClipManager cm, int clip_count) {
        update(_Model.getSession());
    }
}
