/*
 * Ties a dubbing session to its hosting fragment and ends the session: closing saves the project,
 * reports RESULT_OK to the fragment's target fragment if one is set, then presses back on the
 * activity. Recorder completion closes only after the duration limit was hit, and next step only
 * once a clip exists.
 */
package com.duanqu.qupai.editor.dubbing;

import android.app.Activity;
import android.app.Fragment;

import com.duanqu.qupai.VideoActivity;

class DubbingSessionClient {

    private final DubbingFragment _Fragment;
    private DubbingSession _Session;


    public DubbingSessionClient(DubbingFragment fragment) {
        _Fragment=fragment;
    }


    public void setSession(DubbingSession session) {
        _Session=session;
    }

    void onRecorderCompleted() {
        if(_Session.isDurationLimitReached()) {
            closeSession();
        }
    }

    void closeSession() {

        _Session.save();

        final VideoActivity activity = (VideoActivity) _Fragment.getActivity();

        Fragment fragment=_Fragment.getTargetFragment();
        if(fragment!=null){
            fragment.onActivityResult(_Fragment.getTargetRequestCode(),Activity.RESULT_OK,null);
        }
        activity.onBackPressed();
    }

    public void nextStep() {
        if(!_Session.isDubbed()) return;

        closeSession();
    }
}
