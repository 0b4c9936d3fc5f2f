/*
 * Tracks the record screen by passing sendEvent calls to an injected Tracker, leaving the
 * view-level hooks empty. The constructor builds a RecordTutorial from the same fragment, clip
 * manager, overlay manager, preferences and tracker, and onCreateView hands the binding on to it.
 * track turns SDK start and record start into named events and ignores the auto and manual next
 * events. On SDK start it also has TrackService load record create info.
 */
package com.duanqu.qupai.recorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;

import com.duanqu.qupai.dagger.PerFragment;
import com.duanqu.qupai.sdk.R;
import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.upload.TrackService;
import com.duanqu.qupai.widget.overlay.OverlayManager;

import javax.inject.Inject;

@PerFragment class RecorderTracker extends Tracker {

    private final RecordTutorial _Tutorial;

    private final Tracker _Tracker;

    private final SharedPreferences _Prefs;

    private final Context _Context;

    @Inject public RecorderTracker( VideoRecordFragment fragment,
                                    ClipManager         cm,
                                    OverlayManager      om,
                                    SharedPreferences   prefs,
                                    Tracker             tracker) {

        // The fragment's activity at construction time; track later passes it to TrackService.
        _Context = fragment.getActivity();
        _Tracker = tracker;
        _Prefs   = prefs;
        _Tutorial= new RecordTutorial(fragment,cm,om,prefs,tracker);
    }


    @Override public void onDestroy() {}

    @Override public void sendEvent(String category) {
        _Tracker .sendEvent(category);
    }
    @Override public void sendEvent(String category, Object label) {
        _Tracker .sendEvent(category,label);
    }

    @Override public void onVisibilityChange( View view, int v, int old) {

    }

    @Override public void onActivatedChange(View view) {

    }

    @Override public void onClick(View view, Object label) {

    }



    @Override public void onCheckedChanged(CompoundButton view, boolean checked) {

    }

    @Override public void onTouch() {

    }

    void onCreateView(RecorderBinding bd) {

        _Tutorial.onCreateView(bd);
    }

    /**
     * Event types not checked here have no effect.
     */
    @Override public void track(int type, Object param) {

        if (type == R.id.qupai_event_record_autonext
                || type == R.id.qupai_event_record_manualnext) {
            return;
        }

        if (type == R.id.qupai_event_sdk_start) {
            sendEvent("start");
            TrackService.getInstance().loadReordCreateInfo(_Context);
        } else if (type == R.id.qupai_event_sdk_record_start) {
            sendEvent("record_start");
        }
    }
}
