/*
 * Wraps a parent Tracker for this activity. Lifecycle calls and plain sendEvent calls pass
 * straight through. track maps known R.id event ids to event names and sends them with the
 * activity as context. The start, finish and encode events include the map; retake and abandon do
 * not. Any other id is dropped.
 */
package com.duanqu.qupai;

import android.content.Context;

import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.tracking.Tracker;

import java.util.Map;

class VideoActivityTracker extends Tracker {
    private final Tracker _Tracker;
    /**
     * The activity given to the constructor. track sends it with each event, while sendEvent
     * forwards whatever context its caller passes.
     */
    private Context context;
    public VideoActivityTracker(VideoActivity _Activity, Tracker tracker) {
        _Tracker = tracker;
        context = _Activity;
    }

    @Override
    public void sendEvent(String event, Context context) {
        _Tracker.sendEvent(event, context);
    }

    @Override
    public void onResume() {
        _Tracker.onResume();
    }

    @Override
    public void onPause() {
        _Tracker.onPause();
    }

    @Override
    public void track(int eventId, Map<String, String> map) {
        // Ids are compared one by one against generated resource ids, so no switch statement is
        // needed.
        if (eventId == R.id.qupai_event_record_start) {
            sendEvent("record_start", map, context);
        } else if (eventId == R.id.qupai_event_record_retake) {
            sendEvent("record_retake", context);
        } else if (eventId == R.id.qupai_event_record_abandon)  {
            sendEvent("record_abandon", context);
        } else if (eventId == R.id.qupai_event_record_finish) {
              sendEvent("record_finish", map, context);
        } else if (eventId == R.id.qupai_event_encode_finish) {
            sendEvent("encode_finish", map, context);
        }
    }

    /**
     * Exposes the wrapped tracker that every delegated call reaches.
     */
    public Tracker getParent() {
        return _Tracker;
    }
}
