/*
 * Turns photo-screen UI callbacks into analytics events and drives the one-time beauty tip. Button
 * clicks are mapped to event names and passed to the injected Tracker through sendEvent.
 * showBeautySkipTip and onTouch are forwarded to a PhotoRecordTutorial that this object builds and
 * owns. The other Tracker callbacks have empty bodies, so visibility, activation, checked-state
 * and track calls produce nothing here.
 */
package com.duanqu.qupai.photo;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;

import com.duanqu.qupai.dagger.PerFragment;
import com.duanqu.qupai.engine.session.UISettings;
import com.duanqu.qupai.recorder.ClipManager;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.widget.overlay.OverlayManager;

import javax.inject.Inject;

/**
 * One instance per fragment scope. The activity is read from the fragment in the constructor, so
 * the fragment must already be attached when this object is built.
 */
@PerFragment
class PhotoRecordTracker extends Tracker{

    @Inject
    public PhotoRecordTracker(PhotoFragment fragment,
                              ClipManager cm,
                              OverlayManager om,
                              SharedPreferences prefs,
                              Tracker tracker,
                              UISettings ui_settings) {
        _Context = fragment.getActivity();
        _Tracker = tracker;
        _Prefs = prefs;
        _Tutorial = new PhotoRecordTutorial(fragment, om, prefs, tracker, ui_settings);
    }

    private final Tracker _Tracker;
    private final Context _Context;
    private final SharedPreferences _Prefs;
    private final PhotoRecordTutorial _Tutorial;

    void showBeautySkipTip(){
        _Tutorial.sendEvent(PhotoRecordTutorial.EVENT_BEAUTY_SKIN_SHOW);
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void sendEvent(String eventName, Context context) {
        _Tracker.sendEvent(eventName, context);
    }

    @Override
    public void track(int event,Object option) {

    }

    @Override
    public void onVisibilityChange(View view, int newVisibility, int oldVisibility) {

    }

    @Override
    public void onActivatedChange(View view) {

    }

    @Override
    public void onClick(View view, Object option) {
        // Views with any other id send no event.
        int id = view.getId();
        if(id == R.id.btn_save){
            sendEvent("record_save",_Context);
        }else if(id == R.id.btn_gallery){
            sendEvent("record_import",_Context);
        }else if(id == R.id.btn_self_timer){
            // The event name depends on the button's activated state when this callback runs, so
            // its meaning turns on whether the caller toggles that state before or after calling
            // onClick.
            sendEvent(view.isActivated() ? "record_countdown_off" : "record_countdown_on",_Context);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @Override
    public void onTouch() {
        // Any touch forwarded here asks the tutorial to remove the beauty tip overlay.
        _Tutorial.onTouch();
    }
}
