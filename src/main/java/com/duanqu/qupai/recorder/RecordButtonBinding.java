/*
 * Turns the record button into a hold-to-record control for touch, and the volume-down key into
 * its hardware equivalent: press requests a start, release detaches the current initiator. As an
 * observer of the binding it mirrors the session's recording state into the button's activated
 * flag. As a clip-list listener it disables the button once the duration limit is reached. If the
 * session reports not recording while the button is still held, it reposts a start request.
 */
package com.duanqu.qupai.recorder;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.utils.Observable;
import com.duanqu.qupai.utils.Observer;

import java.util.HashMap;
import java.util.Map;

public class RecordButtonBinding implements View.OnTouchListener, ClipManager.Listener, View.OnKeyListener, Observer {

    private final View _View;
    private final RecorderSession _Mediator;
    private final Tracker _Tracker;

    public RecordButtonBinding(View v, RecorderBinding b, Tracker tracker) {

        _View = v;
        _View.setOnKeyListener(this);
        _View.setOnTouchListener(this);

        _Mediator = b.getSession();
        _Tracker = tracker;

        b.addObserver(this);
        b.addListener(this);
    }

    private void onDurationChanged() {

        // The button is disabled exactly when the session's duration limit is reached, rechecked
        // on each observer update and clip-list change.
        _View.setEnabled(!_Mediator.isDurationLimitReached());
    }

    @Override
    public void update(Observable observable, Object o) {

        _View.setActivated(_Mediator.isRecording());
        onDurationChanged();

        // 未在录制但按钮仍被按住时，重新请求开始录制
        if (!_Mediator.isRecording() && _View.isPressed()) {

            // Posting and then re-checking isPressed means a release that arrives before the
            // runnable runs does not restart recording.
            _View.post(new Runnable() {
                @Override
                public void run() {

                    if (_View.isPressed()) {

                        _Mediator.requestRecorderStart();
                    }
                }
            });
        }
    }

    private void requestStart() {

        // When an initiator is already attached, a press detaches it instead of starting; a new
        // start is requested only when none is attached and not recording.
        if (_Mediator.hasInitiator()) {

            _Mediator.detachCurrentInitator();
        } else if (!_Mediator.isRecording()) {
            // Tracking payload: front 1 for the front camera else 0, countDown always 0, beauty 1
            // when the session's beauty flag is on else 0.
            Map<String, Object> data = new HashMap<String,Object>();
            data.put("front", _Mediator.getCamera().isFrontCamera() ? 1 : 0);
            data.put("countDown", 0);
            data.put("beauty", _Mediator.getBeautyOn() ? 1 : 0);
            _Tracker.track(R.id.qupai_event_record_start, (Map) data);
            _Mediator.requestRecorderStart();
        }
    }

    private void requestStop() {

        _Mediator.detachCurrentInitator();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                requestStart();
            } break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                requestStop();
            } break;
            default :
                break;
        }
        // Returning true consumes every touch event, including moves, so the view's own touch
        // handling never sees them.
        return true;
    }

    @Override
    public void onClipListChange(ClipManager manager, int mask) {

        onDurationChanged();
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {

        switch (keyCode) {
            // Only volume-down down and up are consumed; every other key or action returns false
            // and reaches normal handling.
            case KeyEvent.KEYCODE_VOLUME_DOWN : {
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN: {
                        requestStart();
                    } return true;
                    case KeyEvent.ACTION_UP: {
                        requestStop();
                    } return true;
                    default:
                        break;
                }
            } break;
            default:
                break;
        }
        return false;
    }
}
