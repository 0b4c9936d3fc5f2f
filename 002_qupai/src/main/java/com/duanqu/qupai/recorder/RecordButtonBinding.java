/*
 * Implements hold-to-record on the record button. Pressing requests a recording start, and lifting
 * or cancelling detaches the current initiator. Session notifications light the button while
 * recording and disable it once the duration limit is reached. If recording stops while the finger
 * is still down, a start is requested again from a posted task.
 */
package com.duanqu.qupai.recorder;

import android.view.MotionEvent;
import android.view.View;

import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.utils.Observable;
import com.duanqu.qupai.utils.Observer;

import java.util.HashMap;
import java.util.Map;

public class RecordButtonBinding
        implements Observer,
        View.OnTouchListener,
        ClipManager.Listener {
    private final View _View;
    private final RecorderSession _Mediator;
    private final Tracker _Tracker;

    /** Creates an instance and registers observers. */
    public RecordButtonBinding(final View view, final RecorderBinding binding, final Tracker tracker) {
        _View = view;
        _View.setOnTouchListener(this);
        _Mediator = binding.getSession();
        _Tracker = tracker;

        binding.addObserver(this);
        binding.addListener(this);
    }


    private void onDurationChanged() {
        // Disable the button if max duration is reached.
        _View.setEnabled(!_Mediator.isDurationLimitReached());
    }

    @Override
    public void update(Observable object, Object data) {
        _View.setActivated(_Mediator.isRecording());
        onDurationChanged();

        // Work around when recording is stopped by other scenario.
        if (!_Mediator.isRecording() && _View.isPressed()) {

            //是否在按着  但是recoder没有被启动
            _View.post(new Runnable() {
                @Override
                public void run() {
                    //如果还在按着  则再重启录制
                    if (_View.isPressed()) {
                        _Mediator.requestRecorderStart();
                    }
                }
            });

        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The listener returns true for every event; consuming ACTION_DOWN is what makes the view
        // receive the later ACTION_UP or ACTION_CANCEL.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (_Mediator.hasInitiator()) {
                    // A pending start is still attached; detach it instead of starting again.
                    _Mediator.detachCurrentInitator();
                    break;
                } else{
                    // Tracking data: front and beauty are 1 or 0, and countDown is always 0 for a
                    // hold-start.
                    Map<String, Object> properties = new HashMap<String, Object>();
                    properties.put("front", _Mediator.getCamera().isFrontCamera() ? 1 : 0);
                    properties.put("countDown", 0);
                    properties.put("beauty", _Mediator.getBeautyOn() ? 1 : 0);
                    _Tracker.track(R.id.qupai_event_record_start, properties);
                }

                _Mediator.requestRecorderStart();
            } break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                _Mediator.detachCurrentInitator();
            } break;
        }

        // Consumes the touch event.
        return true;
    }

    @Override
    public void onClipListChange(ClipManager manager, int event) {
        // Clip list changes also re-evaluate the duration limit.
        onDurationChanged();
    }
}
