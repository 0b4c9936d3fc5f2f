/*
 * Opens the gallery page through the session's client on tap, keeps the button visible only while
 * there are no clips, and disables it while the session is locked.
 */
package com.duanqu.qupai.recorder;

import android.view.View;

import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.utils.Observable;
import com.duanqu.qupai.utils.Observer;

class GalleryButtonBinding
        implements Observer
        , View.OnClickListener
        , ClipManager.Listener {

    private final View _View;
    private final Tracker _Tracker;
    private final RecorderSession _Session;

    public GalleryButtonBinding(View view, Tracker tracker, RecorderBinding binding) {
        _View = view;
        _View.setOnClickListener(this);
        _Tracker = tracker;
        _Session = binding.getSession();

        binding.addListener(this);
        binding.addObserver(this);


    }

    @Override
    public void onClick(View v) {
        _Tracker.onClick(v);
        _Session.getClient().openGalleryPage();
    }

    @Override
    public void onClipListChange(ClipManager manager, int event) {
        final int visibility = manager.isEmpty() ? View.VISIBLE : View.GONE;
        // Visibility is set through the tracker rather than directly on the view; an empty clip
        // list shows the button, and any clip hides it.
        _Tracker.setVisibility(_View, visibility);
    }

    @Override
    public void update(Observable object, Object content) {
        _View.setEnabled(!_Session.isLocked());
    } //确保在录制时没有点击事件
}
