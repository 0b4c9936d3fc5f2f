/*
 * Per-fragment Tracker that turns recorder UI events into named analytics events and drives the
 * recording tutorial. Named events go to the injected Tracker together with the activity context.
 * Clicks, visibility changes and activation changes on particular buttons become tutorial events
 * or named events, and track calls with event ids are mapped to event names. The constructor
 * builds the tutorial, writes the intent's IS_GUIDE_SHOW flag to preferences and sends a tutorial
 * event when the intent has no data URI. onCreateView passes the binding on to the tutorial.
 */
package com.duanqu.qupai.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;

import com.duanqu.qupai.dagger.PerFragment;
import com.duanqu.qupai.tracking.TrackService;
import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.widget.overlay.OverlayManager;

import java.util.Map;

import javax.inject.Inject;

@PerFragment
class RecorderTracker extends Tracker {



    @Inject
    public RecorderTracker(VideoRecordFragment fragment, ClipManager cm, OverlayManager om,SharedPreferences preferences,Tracker tracker){

        // The fragment must be attached here: getActivity supplies both the stored context and the
        // intent read below.
        final Activity activity = fragment.getActivity();

        _Tracker = tracker;
        _Context= activity;

        _Tutorial = new RecordTutorial(fragment, cm, om,preferences);

        final Intent intent = activity.getIntent();
        final boolean isGuideShow = intent.getBooleanExtra("IS_GUIDE_SHOW", false);

        // commit writes the flag synchronously; it is false when the extra is absent.
        preferences.edit().putBoolean(PREFS_INSERT_TUTORIAL, isGuideShow).commit();

        final Uri data = intent.getData();
        if(data == null) {
            _Tutorial.sendEvent(5);
        }
    }

    void onCreateView(RecorderBinding binding) {

        _Tutorial.onCreateView(binding);
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void sendEvent(String page, Context context) {
        _Tracker.sendEvent(page,context);

    }

    @Override
    public void onVisibilityChange(View v, int newVisibility, int oldVisibility) {
        final int id = v.getId();

        // Only the gallery button is handled here: GONE sends one tutorial event, and any other
        // visibility, INVISIBLE included, sends the other.
        if(id == R.id.btn_gallery){
            if(newVisibility == View.GONE){
                _Tutorial.sendEvent(7);
            }else {
                _Tutorial.sendEvent(6);
            }
        }
    }

    @Override
    public void onActivatedChange(View v) {
        final int id = v.getId();
        if(id == R.id.btn_self_timer){
            // The recording tip is shown while the self-timer button is not activated and hidden
            // while it is.
            _Tutorial.setRecordingTipVisible(!v.isActivated());
        }
    }

    @Override
    public void onClick(View v, Object data) {
        final int id = v.getId();
        // A delete press that is not activated sends a tutorial event, and an activated one logs
        // the confirm event. The self-timer event names the state being switched to, so an
        // activated button logs countdown off.
        if (id == R.id.btn_save) {

            _Tutorial.sendEvent(1);
            sendEvent("record_save", _Context);

        } else if (id == R.id.btn_gallery) {

            sendEvent("import_video", _Context);

        } else if (id == R.id.btn_delete_last_clip) {

            if (!v.isActivated()) {

                _Tutorial.sendEvent(2);
            } else {
                sendEvent("record_delete_confirm", _Context);
            }
        } else if (id == R.id.btn_self_timer) {
            sendEvent(v.isActivated() ? "record_countdown_off" : "record_countdown_on", _Context);

        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @Override
    public void onTouch() {

        _Tutorial.onTouch();
    }

    @Override
    public void track(int event, Object userdata) {
        // The base implementation runs first; the start event additionally logs "start" and asks
        // TrackService to load the creation info.
        super.track(event, userdata);
        if(event == R.id.qupai_event_start){
            sendEvent("start", _Context);
            TrackService.getInstance().loadReordCreateInfo(_Context);

        }

    }

    @Override
    public void track(int event, Map<String, String> param) {

        // This overload does not call super. Only four event ids are recognised and the rest are
        // dropped, and only record_start passes the parameter map on.
        if(event == R.id.qupai_event_record_start){
            sendEvent("record_start",param, _Context);
        }else if(event == R.id.qupai_event_record_autonext){

            sendEvent("record_autonext", _Context);

        }else if(event == R.id.qupai_event_record_manualnext){

            sendEvent("record_manualnext", _Context);

        }else if(event ==R.id.qupai_event_record_quit)

        {

            sendEvent("record_quit", _Context);

        }


    }

    private final RecordTutorial _Tutorial;

    private static final String PREFS_INSERT_TUTORIAL = "com.duanqu.qupai.tutorial.INSERT_TUTORIAL";

    private final Tracker _Tracker;

    private final Context _Context;



}
