/*
 * Forwards clicks on the given view to the session client's nextStep, which closes the session
 * only once something is dubbed.
 */
package com.duanqu.qupai.editor.dubbing;

import android.view.View;

class NextStepButtonBinding implements View.OnClickListener {

    private final View _View;
    private final DubbingSessionClient _Client;

    public NextStepButtonBinding(View view, DubbingSession dubbingSession) {
        _View=view;
        _Client=dubbingSession.getClient();
        _View.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        _Client.nextStep();
    }
}
