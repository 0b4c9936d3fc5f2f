/*
 * Base tracker whose lifecycle, visibility, click, touch and check hooks do nothing here, so
 * subclasses override only the ones they need. Trackers can be chained through a parent, and both
 * sendEvent forms climb to the root tracker, which alone hands the event to QupaiTrackAgent.
 */
package com.duanqu.qupai.tracking;

import android.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import java.util.HashMap;
import java.util.Map;

public class Tracker implements CompoundButton.OnCheckedChangeListener {
    /**
     * Null for a root tracker; otherwise events and onCreate are forwarded to this tracker.
     */
    private final Tracker _Parent;
    public Tracker(Tracker parent) {
        _Parent = parent;
    }

    public Tracker() {
        this(null);
    }

    public void onResume() {

    }

    public void onPause() {

    }

    /**
     * The view is updated, and onVisibilityChange called, only when the new value differs from the
     * current one.
     */
    public void setVisibility(View view, int visibility) {
        int old_visibility = view.getVisibility();
        if(old_visibility == visibility)
            return;

        view.setVisibility(visibility);

        onVisibilityChange(view, old_visibility, visibility);
    }

    public void onDestroy() {

    }

    public void onVisibilityChange(View view, int visibility, int old_visibility) {

    }

    public void onActivatedChange(View view) {

    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        
    }

    /**
     * Routes to the two-argument form with null data, so subclasses override only that form.
     */
    public final void onClick(View v) {
        onClick(v, null);
    }

    public void onClick(View v, Object data) {

    }

    public void onTouch() {

    }

    public void onDoubleTap(View view) {

    }

    /**
     * Same pattern as onClick: subclasses override the two-argument form.
     */
    public final void track(int event) {
        track(event, null);
    }

    public void track(int event, Object data) {

    }

    public void sendEvent(String name){
        // Each level logs before forwarding, so in a three-level chain the name is logged three
        // times.
        Log.e("event", name);
        // The event is passed up to the parent, and only the root adds it to the batch.
        if(_Parent != null) {
            _Parent.sendEvent(name);
            return;
        }

        QupaiTrackAgent.onEvent(name);
    }

    public void sendEvent(String name, Object data){
        Log.e("event", name + data);
        if(_Parent != null) {
            _Parent.sendEvent(name, data);
            return;
        }

        // The data is stored under the key "duration" whatever the event name is.
        Map record_finish_params = new HashMap();
        record_finish_params.put("duration", data);
        QupaiTrackAgent.onEvent(name, record_finish_params);
    }

    /**
     * Forwards up the chain; the root's version here does nothing with the fragment.
     */
    public void onCreate(Fragment fragment) {
        if(_Parent != null)
            _Parent.onCreate(fragment);
    }
}
