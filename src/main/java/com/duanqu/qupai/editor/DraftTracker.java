/*
 * Turns four import-related event ids into event names and passes them, with the fragment's
 * Activity as the context, to the injected Tracker. Any other id is ignored. The check, click and
 * destroy callbacks do nothing. One instance exists per fragment scope.
 */
package com.duanqu.qupai.editor;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import com.duanqu.qupai.dagger.PerFragment;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.tracking.Tracker;

import java.util.Map;

import javax.inject.Inject;

@PerFragment
class DraftTracker extends Tracker {
    private final Context _Context;
    private final Tracker _Tracker;

    @Inject
    public DraftTracker(Fragment fragment, Tracker tracker) {

        // The Activity is read once at construction, so the value stored is whatever getActivity
        // returns at injection time.
        Activity act = fragment.getActivity();
        _Tracker = tracker;
        _Context = act;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @Override
    public void onClick(View v, Object tag) {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void track(int id, Map<String, String> extras) {
        if (id == R.id.qupai_event_import_draft) {
            sendEvent("import_draft", _Context);
        } else if (id == R.id.qupai_event_import_local) {
            sendEvent("import_local", _Context);
        } else if (id == R.id.qupai_event_import_album) {
            sendEvent("import_album", _Context);
        } else if (id == R.id.qupai_event_import_select_ok) {
            sendEvent("import_select_ok", _Context);
        }
    }

    @Override
    public void sendEvent(String event, Context context) {
        _Tracker.sendEvent(event, context);
    }
}
