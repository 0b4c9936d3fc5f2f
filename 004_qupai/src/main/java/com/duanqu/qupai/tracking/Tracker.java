/*
 * Base tracker whose hooks for lifecycle, visibility, checks, clicks, touches and actions do
 * nothing until a subclass overrides them. Only sendEvent and onCreate do work by default: each
 * hands the call up the chain of parent trackers until it reaches one with no parent.
 */
package com.duanqu.qupai.tracking;

import android.app.Fragment;
import android.view.View;
import android.widget.CompoundButton;

public class Tracker implements CompoundButton.OnCheckedChangeListener{

    /**
     * Null marks the root of the chain, where forwarded calls stop.
     */
    private final Tracker _Parent;

    public Tracker(Tracker p) {
        _Parent = p;
    }

    public Tracker() {
        this(null);
    }

    public void onResume(){};

    public void onPause(){};

    /**
     * Changes the view's visibility and fires onVisibilityChange only when the value actually
     * differs, so setting the same value again produces no callback.
     */
    public void setVisibility(View v, int visibility) {
        int old_visibility = v.getVisibility();
        if (old_visibility == visibility) {
            return;
        }

        v.setVisibility(visibility);

        onVisibilityChange(v, old_visibility, visibility);
    }

    public void onDestroy() {
    }

    public void onVisibilityChange(View v, int visibility, int old_visibility) {
    }

   public void onActivatedChange(View v) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    /**
     * Final, so subclasses customise clicks through the two-argument form, which receives a null
     * argument here.
     */
    public final void onClick(View v) {
        onClick(v, null);
    }

    public void onClick(View v, Object arg) {

    }

    public void onTouch() {

    }

    public void onDoubleTap(View v) {

    }

    /**
     * Final, so subclasses customise actions through the two-argument form, which receives a null
     * argument here.
     */
    public final void track(int action) {
        track(action, null);
    }

    public void track(int action, Object arg) {

    }

    public void sendEvent(String event) {
        if(_Parent != null) {
            _Parent.sendEvent(event);
        }
    }

    public void onCreate(Fragment owner) {
        if(_Parent != null) {
            _Parent.onCreate(owner);
        }
    }
}
