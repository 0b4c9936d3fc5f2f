/*
 * Shows the beauty-skin balloon tip at most once per preference store. When the beauty-skin event
 * arrives and the stored flag is still true, it adds the overlay with id BEAUTY_SKIN_TIP and
 * clears the flag. onCreateOverlay supplies the overlay for that id, anchored under the beauty
 * button. A touch forwarded from the tracker removes the overlay again.
 */
package com.duanqu.qupai.photo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.Gravity;

import com.duanqu.qupai.engine.session.UISettings;
import com.duanqu.qupai.recorder.BeautySkinOverlay;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.tutorial.Tutorial;
import com.duanqu.qupai.widget.overlay.Overlay;
import com.duanqu.qupai.widget.overlay.OverlayManager;

class PhotoRecordTutorial extends Tutorial {

    public static final int EVENT_BEAUTY_SKIN_SHOW      = 8;

    /**
     * Overlay id shared by addOverlay, removeOverlay and onCreateOverlay; all three must use the
     * same value.
     */
    private static final int BEAUTY_SKIN_TIP = 6;

    public PhotoRecordTutorial(PhotoFragment context,
                               OverlayManager om,
                               SharedPreferences prefs,
                               Tracker tracker,
                               UISettings ui_settings){

        super(context.getActivity(),om,prefs);

        _Root  		= context;
        _Prefs 		= prefs;
        _Tracker	= tracker;
        _Context = context.getActivity();
    }

    private PhotoFragment 			_Root;
    private SharedPreferences _Prefs;
    private Context _Context;
    private Tracker _Tracker;
    public void onTouch() {
        removeOverlay(BEAUTY_SKIN_TIP);
    }

    public void sendEvent(int event) {
        switch (event) {
            case EVENT_BEAUTY_SKIN_SHOW:
                // The flag defaults to true, so the tip appears on first use. The flag is written
                // false right after the overlay is added, and apply() saves it asynchronously.
                // Events other than EVENT_BEAUTY_SKIN_SHOW are ignored.
                if(_Prefs.getBoolean("com.duanqu.qupai.tutorial.beauty_tips", true)){
                    addOverlay(BEAUTY_SKIN_TIP);
                    _Prefs.edit().putBoolean("com.duanqu.qupai.tutorial.beauty_tips",false).apply();
                }
                break;
        }
    }


    @Override
    protected Overlay onCreateOverlay(int id) {
        switch (id){
            case BEAUTY_SKIN_TIP:
                BeautySkinOverlay overlay = new BeautySkinOverlay();
                overlay.setAnchor(R.id.photo_beautyBtn);
                overlay.setAnchorReference(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                overlay.setLayoutGravity(Gravity.LEFT | Gravity.TOP);
                overlay.setLayoutReference(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                // Shifts the balloon up by 25dp converted to pixels. At density 1.5 that is 37.5,
                // which the cast truncates to 37, so the offset is -37.
                overlay.setOffsetY(-(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, _Context.getResources().getDisplayMetrics()));
                overlay.setLayout(R.layout.balloon_tip_qupai_beautify_skin);
                overlay.setText(R.string.qupai_video_recorder_tip_beauty_skin);
                return overlay;
            default:
                return super.onCreateOverlay(id);
        }
    }
}
