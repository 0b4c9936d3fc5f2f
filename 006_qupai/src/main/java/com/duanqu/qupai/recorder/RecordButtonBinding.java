/*
 * Binds the record button's touches to the session. Pressing starts a recording, or detaches the
 * current initiator if one is attached. Lifting or cancelling the touch detaches it. The session
 * observer and clip listener keep the button activated while recording and disabled once the
 * duration limit is reached. If a recording stops while the finger is still down, another start is
 * posted.
 */
package com.duanqu.qupai.recorder;

import android.view.MotionEvent;
import android.view.View;

import com.duanqu.qupai.utils.Observable;
import com.duanqu.qupai.utils.Observer;

public class RecordButtonBinding implements Observer, View.OnTouchListener, ClipManager.Listener {
    private final View _View;
    private final RecorderSession _Mediator;

    public RecordButtonBinding(View view, RecorderBinding recorderBinding){
        _View = view;
        _View.setOnTouchListener(this);

        _Mediator = recorderBinding.getSession();

        recorderBinding.addObserver(this);
        recorderBinding.addListener(this);
    }

    private void onDurationChanged() {

        // Checked both on session updates and on clip-list changes, because either can move the
        // used duration.
        _View.setEnabled(!_Mediator.isDurationLimitReached());
    }

    @Override
    public void update(Observable observable, Object data) {
        _View.setActivated(_Mediator.isRecording());

        onDurationChanged();

        // The session is idle but the finger is still down, so recording is asked to start again.
        if (!_Mediator.isRecording() && _View.isPressed()) {
            _View.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again when the posted task runs, because the finger may have lifted
                    // between posting and running.
                    if (_View.isPressed()) {
                        _Mediator.requestRecorderStart();
                    }
                }
            });
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press while an initiator is still attached only detaches it. It does not start
                // a second recording.
                if (_Mediator.hasInitiator()) {
                    _Mediator.detachCurrentInitator();
                } else {
                    _Mediator.requestRecorderStart();
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                _Mediator.detachCurrentInitator(); // 解发了cancel动作，照样收功
                break;
        }
        // Every event is consumed, so this view keeps receiving the matching UP or CANCEL after
        // DOWN.
        return true;
    }

    @Override
    public void onClipListChange(ClipManager source, int evt) {

        onDurationChanged();
    }
}
