/*
 * Wraps a parent Tracker: the plain event and lifecycle calls pass straight through to it, while
 * track turns a few event ids into named events and ignores the rest.
 */
package com.duanqu.qupai;

import com.duanqu.qupai.sdk.R;
import com.duanqu.qupai.tracking.Tracker;

class VideoActivityTracker extends Tracker {

    private final Tracker _Tracker;

    public VideoActivityTracker(Tracker parent) {
        _Tracker = parent;
    }

    @Override
    public void sendEvent(String eventId) {
        _Tracker.sendEvent(eventId);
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
    public void track(int iid, Object bundle) {
        // Retake and abandon ids match a branch but send nothing, and any id not listed here is
        // dropped silently as well, so only record-finish and encode-finish events are emitted.
        if (iid == R.id.qupai_event_record_retake) {
            // not tracked
        } else if (iid == R.id.qupai_event_record_abandon) {
            // not tracked
        } else if (iid == R.id.qupai_event_sdk_record_finish) {
            // Goes through the two-argument sendEvent of this tracker, not directly through the
            // parent.
            sendEvent("record_finish", bundle);
        } else if (iid == R.id.qupai_event_sdk_encode_finish) {
            sendEvent("encode_finish", bundle);
        }
    }

    public Tracker getParent() {
        return _Tracker;
    }
}
