/*
 * Passes recorder UI events on to the shared Tracker as named analytics events, and to the
 * recording tutorial as numbered tutorial events. Button clicks, visibility and activation
 * changes, and numbered track ids each map to their own event. A persisted counter limits the
 * auto-save toast to a few showings across sessions.
 */
package com.duanqu.qupai.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.duanqu.qupai.dagger.PerFragment;
import com.duanqu.qupai.engine.session.UISettings;
import com.duanqu.qupai.tracking.TrackService;
import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.widget.overlay.OverlayManager;

import java.util.Map;

import javax.inject.Inject;

@PerFragment
class RecorderTracker extends Tracker {

    /**
     * Holds how many auto-save toasts are still allowed. Once it drops to zero, no more toasts are
     * shown.
     */
    private static final String PREF_KEY_AUTO_SAVE_COUNT =
            "com.duanqu.qupai.recorder.Tracker.AUTO_SAVE_COUNT";
    private final Context _Context;
    private final Tracker _Tracker;
    private final SharedPreferences _Prefs;

    @Inject
    public RecorderTracker(
            VideoRecordFragment fragment,
            ClipManager cm, OverlayManager om,
            SharedPreferences prefs, Tracker tracker, UISettings ui_settings) {
        final Activity activity = fragment.getActivity();

        _Context = activity;
        _Tracker = tracker;
        _Prefs = prefs;
        // The tutorial receives the same collaborators, so it shares this tracker's preferences
        // and overlay manager.
        _Tutorial = new RecordTutorial(fragment, cm, om, prefs, tracker, ui_settings);
    }

    private final RecordTutorial _Tutorial;

    void onCreateView(RecorderBinding recorder) {
        _Tutorial.onCreateView(recorder);
    }


    /**
     * Tutorial event 8 marks the beauty-skip tip.
     */
    void showBeautySkipTip() {
        if (_Tutorial != null) {
            _Tutorial.sendEvent(8);
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void sendEvent(String eventId, Context ctx) {
        _Tracker.sendEvent(eventId, ctx);
    }

    @Override
    public void onVisibilityChange(View view, int visibility, int old_visibility) {
        final int id = view.getId();
        // Only hiding the gallery button sends tutorial event 7. Showing it sends nothing.
        if (id == R.id.btn_gallery && visibility == View.GONE) {
            _Tutorial.sendEvent(7);
        }
    }

    @Override
    public void onActivatedChange(View view) {
        final int id = view.getId();
        if (id == R.id.btn_self_timer) {
            // While the self timer is active, the recording tip is hidden. SelfTimerButtonBinding
            // calls this after it has already set the new activated state.
            _Tutorial.setRecordingTipVisible(!view.isActivated());
        }
    }

    @Override
    public void onClick(View view, Object sender) {
        final int id = view.getId();

        if (id == R.id.btn_save) {
            _Tutorial.sendEvent(1);
            sendEvent("record_save", _Context);
        } else if (id == R.id.btn_gallery) {
            sendEvent("record_import", _Context);
        } else if (id == R.id.btn_delete_last_clip) {
            // Activated means the second, confirming tap, which is logged. A first tap only moves
            // the tutorial on.
            if (view.isActivated()) {
                sendEvent("record_delete_confirm", _Context);
            } else {
                _Tutorial.sendEvent(2);
            }
        } else if (id == R.id.btn_self_timer) {
            // Meant to be read before the model toggles: activated here means the countdown is
            // being switched off.
            sendEvent(view.isActivated() ? "record_countdown_off" : "record_countdown_on", _Context);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {

    }

    @Override
    public void onTouch() {
        _Tutorial.onTouch();
    }

    @Override
    public void track(int eventId, Object sender) {
        // Both the automatic and the manual next step also count down the auto-save toast. The
        // Map-based track overload logs the same ids without a toast.
        if (eventId == R.id.qupai_event_record_autonext) {
            sendEvent("record_autonext", _Context);
            onAutoSave();
        } else if (eventId == R.id.qupai_event_record_manualnext) {
            sendEvent("record_manualnext", _Context);
            onAutoSave();
        }
        // This is a separate if, not part of the chain above, so it is checked whatever the
        // earlier branches did.
        if(eventId == R.id.qupai_event_start){
            sendEvent("start",_Context);
            TrackService.getInstance().loadReordCreateInfo(_Context);
        }
    }

    @Override
    public void track(int eventId, Map<String, String> sender) {
        if (eventId == R.id.qupai_event_record_start) {
            sendEvent("record_start", sender, _Context);
        }
        else if(eventId ==R.id.qupai_event_record_autonext) {
            sendEvent("record_autonext", _Context);
        }
        else if(eventId ==R.id.qupai_event_record_manualnext) {
            sendEvent("record_manualnext", _Context);
        } else if(eventId ==R.id.qupai_event_record_quit){
            sendEvent("record_quit", _Context);
        }

    }

    private void onAutoSave() {
        // Defaults to 3 when unset. First call: read 3, write 2, show the toast. After three calls
        // it reads 0 and returns, so at most three toasts show in total.
        final int count = _Prefs.getInt(PREF_KEY_AUTO_SAVE_COUNT, 3);
        if (count <= 0) { return; }
        _Prefs.edit().putInt(PREF_KEY_AUTO_SAVE_COUNT, count - 1).apply();
        Toast.makeText(_Context, R.string.toast_qupai_project_auto_save, Toast.LENGTH_SHORT).show();
    }
}
