/*
 * Binds the gallery button on the recorder screen. A click is logged with the tracker and then
 * asks the session's client to open the gallery page. The button is shown only while the clip list
 * is empty, and it is disabled whenever the session reports it is locked.
 */
package com.duanqu.qupai.recorder;

import android.view.View;

import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.utils.Observable;
import com.duanqu.qupai.utils.Observer;

class GalleryButtonBinding implements Observer, View.OnClickListener, ClipManager.Listener {
    private final View            _View;
    private final Tracker         _Tracker;
    private final RecorderSession _Session;

    public GalleryButtonBinding(View view, Tracker tracker, RecorderBinding recorderBinding) {
        _View = view;
        _View.setOnClickListener(this);
        _Tracker = tracker;
        _Session = recorderBinding.getSession();

        recorderBinding.addListener(this);
        recorderBinding.addObserver(this);
    }

    @Override
    public void onClick(View v) {
        _Tracker.onClick(v);
        _Session.getClient().openGalleryPage();
    }

    @Override
    public void onClipListChange(ClipManager manager, int evt) {
        // Visibility goes through the tracker rather than the view, so the change is recorded as
        // well as applied.
        int visibility = manager.isEmpty() ? View.VISIBLE : View.GONE;
        _Tracker.setVisibility(_View, visibility);
    }

    @Override
    public void update(Observable observable, Object argv) {
        _View.setEnabled(!_Session.isLocked());
    }
}
