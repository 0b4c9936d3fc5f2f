/*
 * Adapts the shared Tracker for the project explorer fragment. track maps four import event ids to
 * named events and forwards each one, with the fragment's activity as context, to the wrapped
 * tracker. Any other id sends nothing, and clicks, check changes and destroy do nothing. One
 * instance exists per fragment scope.
 */
package com.duanqu.qupai.editor;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import com.duanqu.qupai.dagger.PerFragment;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.tracking.Tracker;

import java.util.Map;

import javax.inject.Inject;

@PerFragment
class ProjectExplorerTracker extends Tracker {
    private final Context _Context;
    private final Tracker _Tracker;

    @Inject
    public ProjectExplorerTracker(final ProjectExplorerFragment fragment,final Tracker tracker){
        // The activity is read once at construction, so the fragment must already be attached, or
        // the context stays null.
        Activity activity= fragment.getActivity();
        this._Tracker               = tracker;
        this._Context               = activity;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void sendEvent(String eventName, Context context) {
        _Tracker.sendEvent(eventName,context);
    }

    @Override
    public void onClick(View v, Object tag) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @Override
    public void track(int event, Map<String, String> property) {
        // Matched by comparing R.id values; any unlisted id sends nothing.
        if(event== R.id.qupai_event_import_draft){
            sendEvent("import_draft", _Context);
        }else if(event== R.id.qupai_event_import_local){
            sendEvent("import_local", _Context);
        }else if(event== R.id.qupai_event_import_album){
            sendEvent("import_album", _Context);
        }else if(event== R.id.qupai_event_import_select_ok){
            sendEvent("import_select_ok", _Context);
        }
    }
}
