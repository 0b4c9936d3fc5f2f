/*
 * Wraps a parent Tracker, forwards events and lifecycle calls to it, and turns a few event
 * resource ids into fixed action names.
 */
package com.duanqu.qupai;

import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.tracking.Tracker;

class VideoActivityTracker extends Tracker {
    private final Tracker _Tracker;

    public VideoActivityTracker(Tracker tracker) {
        _Tracker = tracker;
    }

    @Override
    public void sendEvent(String action) {
        _Tracker.sendEvent(action);
    }

    @Override
    public void onResume() {
        _Tracker.onResume();
    }

    @Override
    public void onPause() {
        _Tracker.onPause();
    }

    /**
     * Only these three ids send an event; any other id, and the value argument, are ignored.
     */
    public void track(int event, Object value) {
        if (event == R.id.qupai_event_record_retake) {
            sendEvent("record_retake");
        } else if (event == R.id.qupai_event_record_abandon) {
            sendEvent("record_abandon");
        } else if (event == R.id.qupai_event_edit_back) {
            sendEvent("edit_back");
        }
    }

    public Tracker getParent() {
        return _Tracker;
    }
}
