/*
 * Wraps a parent Tracker, forwarding lifecycle calls and events to it and turning event ids into
 * labels in track. Only record start, record finish and encode finish send their params. The
 * retake, abandon and quit events send a label alone, while edit_back and unknown ids send
 * nothing.
 */
package com.duanqu.qupai;

import android.app.Activity;
import android.content.Context;

import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.tracking.Tracker;

import java.util.Map;

class VideoActivityTracker extends Tracker {

    public VideoActivityTracker(Activity _Activity, Tracker tracker) {
        _Tracker = tracker;
        // The activity is kept as the context for every event sent from track.
        context = _Activity;
    }

    private final Tracker _Tracker;

    public Tracker getParent() { return _Tracker; }
    private Context context;
    @Override
    public void sendEvent(String label, Context context) {
        getParent().sendEvent(label, context);
    }

    @Override
    public void onResume() {
        getParent().onResume();
    }

    @Override
    public void onPause() {
        getParent().onPause();
    }

    @Override
    public void track(int id, Map<String, String> params){

        if (id == R.id.qupai_event_record_start){
            sendEvent("record_start", params, context);
        }else if (id == R.id.qupai_event_record_retake ) {
            sendEvent("record_retake", context);
        }else if (id == R.id.qupai_event_record_abandon) {
            sendEvent("record_abandon", context);
        }else if (id == R.id.qupai_event_edit_back ) {
            // no event is sent for this one
        } else if (id == R.id.qupai_event_record_finish){
            sendEvent("record_finish", params, context);
        }else if (id == R.id.qupai_event_encode_finish){
            sendEvent("encode_finish", params, context);
        }else if (id == R.id.qupai_event_record_quit) {
            sendEvent("record_quit", context);
        }
    }

}
