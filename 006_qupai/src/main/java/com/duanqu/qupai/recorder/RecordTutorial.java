/*
 * Shows tutorial overlays on the recorder page. The constructor queues the recording tip and the
 * one-time beauty-skin tip, but only when RecordingTip.isEnabled allows it. After that, UI events
 * sent through sendEvent, clip-list changes and screen touches add or remove tips.
 * onCreateOverlay, called by the Tutorial base, builds each tip by its id. onCreateView must be
 * called for the clip listeners to be attached, and it also lets RecordingTip follow clip-list and
 * clip changes.
 */
package com.duanqu.qupai.recorder;

import android.content.SharedPreferences;
import android.view.Gravity;

import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.tutorial.Tutorial;
import com.duanqu.qupai.widget.overlay.BalloonOverlay;
import com.duanqu.qupai.widget.overlay.Overlay;
import com.duanqu.qupai.widget.overlay.OverlayManager;

/**
 * Tutorial Master of Recorder Page
 */
class RecordTutorial extends Tutorial   {

    // 点击完成按钮
    public static final int EVENT_SAVE_BUTTON_CLICK    = 0x01;
    // 选中录制的片段
    public static final int EVENT_DELETE_BUTTON_SELECT = 0x02;
    // 已经插入一个片段
    public static final int EVENT_INSERT_ACTIVATED     = 0x05;

    /**
     * No case in sendEvent handles EVENT_GALLERY_BUTTON_HIDE, so sending it has no effect.
     */
    public static final int EVENT_GALLERY_BUTTON_SHOW = 0x06;

    public static final int EVENT_GALLERY_BUTTON_HIDE = 0x07;

    /**
     * Keys passed to addOverlayOnce, one for each tip that is shown only once.
     */
    private static final String PREF_FIRST_DELETE_TIP     = "com.duanqu.qupai.tutorial.RecordTutorial.FIRST_DELETE_TIP";
    private static final String PREF_SAVE_COMPLETION_TIP  = "com.duanqu.qupai.tutorial.RecordTutorial.SAVE_COMPLETION_TIP";
    private static final String PREF_DELETE_CONFIRM_TIP   = "com.duanqu.qupai.tutorial.RecordTutorial.DELETE_CONFIRM_TIP";
    private static final String PREF_BEAUTY_SKIN_TIP      = "com.duanqu.qupai.tutorial.RecordTutorial.PREF_BEAUTY_SKIN_TIP";

    private static final String PREFS_INSERT_TUTORIAL     = "com.duanqu.qupai.tutorial.INSERT_TUTORIAL";

    /**
     * Overlay ids given to addOverlay and onCreateOverlay. These are a separate number space from
     * the EVENT_ constants.
     */
    private static final int    SAVE_COMPLETION_TIP       = 0x01;
    private static final int    DELETE_CONFIRM_TIP        = 0x02;
    private static final int    FIRST_DELETE_TIP          = 0x03;
    private static final int    RECORDING_TIP             = 0x04;
    private static final int    GALLERY_IMPORT_TIP        = 0x05;
    private static final int    BEAUTY_SKIN_TIP           = 0x06;

    private ClipManager          _ClipManager;

    public RecordTutorial(VideoRecordFragment fragment, ClipManager clipManager, OverlayManager overlays,  SharedPreferences sp) {
        super(fragment.getActivity(), overlays, sp);
        _ClipManager        = clipManager;

        // When this check fails, neither the recording tip nor the beauty tip is queued.
        if(RecordingTip.isEnabled(sp)) {
            addOverlay(RECORDING_TIP);
            addOverlayOnce(PREF_BEAUTY_SKIN_TIP, BEAUTY_SKIN_TIP);
        }
    }

    public void onCreateView(RecorderBinding recorderBinding){
        recorderBinding.addListener(_ClipManagerListener);
        recorderBinding.addClipChangeListener(_OnClipChangeListener);
    }

    public void onTouch(){
        // A touch dismisses every tip except the recording tip.
        removeOverlay(DELETE_CONFIRM_TIP);
        removeOverlay(FIRST_DELETE_TIP);
        removeOverlay(SAVE_COMPLETION_TIP);
        removeOverlay(GALLERY_IMPORT_TIP);
        removeOverlay(BEAUTY_SKIN_TIP);
    }

    public void sendEvent(int event) {
        switch(event){
            case EVENT_INSERT_ACTIVATED:
            // Inserting a clip and showing the gallery button both lead to the same gallery-import
            // tip.
            case EVENT_GALLERY_BUTTON_SHOW:
                addOverlayOnce(PREFS_INSERT_TUTORIAL, GALLERY_IMPORT_TIP);
                break;

            case EVENT_DELETE_BUTTON_SELECT:
                addOverlayOnce(PREF_DELETE_CONFIRM_TIP, DELETE_CONFIRM_TIP);
                // Selecting a clip for deletion replaces the first-delete hint with the confirm
                // hint.
                removeOverlay(FIRST_DELETE_TIP);
                break;

            case EVENT_SAVE_BUTTON_CLICK:
                addOverlayOnce(PREF_SAVE_COMPLETION_TIP, SAVE_COMPLETION_TIP);
                break;
        }
    }

    @Override
    protected Overlay onCreateOverlay(int id) {

        switch (id) {
            case SAVE_COMPLETION_TIP: {
                BalloonOverlay tip = new BalloonOverlay();

                tip.setAnchor(R.id.btn_gallery);
                tip.setAnchorReference(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                tip.setLayoutGravity(Gravity.TOP | Gravity.LEFT);
                tip.setLayoutReference(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                tip.setLayout(R.layout.balloon_tip_qupai_recorder_center_top);
                tip.setText(R.string.qupai_video_recorder_tip_save_completion);

                return tip;
            }

            case DELETE_CONFIRM_TIP: {
                BalloonOverlay tip = new BalloonOverlay();

                tip.setAnchor(R.id.btn_delete_last_clip);
                tip.setAnchorReference(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                tip.setLayoutGravity(Gravity.TOP | Gravity.LEFT);
                tip.setLayoutReference(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                tip.setLayout(R.layout.balloon_tip_qupai_recorder_center_top);
                tip.setText(R.string.qupai_video_recorder_tip_confirm_delete);

                return tip;
            }
            // This case has no braces, so tip is declared in the switch scope. The later cases
            // reuse it by assigning a new value.
            case FIRST_DELETE_TIP:
                BalloonOverlay tip = new BalloonOverlay();

                tip.setAnchor(R.id.btn_delete_last_clip);
                tip.setAnchorReference(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                tip.setLayoutGravity(Gravity.TOP | Gravity.LEFT);
                tip.setLayoutReference(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                tip.setLayout(R.layout.balloon_tip_qupai_recorder_center_top);
                tip.setText(R.string.qupai_video_recorder_tip_first_delete);

                return tip;

            case RECORDING_TIP:
                return new RecordingTip(_ClipManager);

            case GALLERY_IMPORT_TIP:
                // This tip has no text call; its layout is used as it is. It is anchored to the
                // top of the gallery button with a bottom layout reference, so it sits above the
                // button.
                tip = new BalloonOverlay();
                tip.setAnchor(R.id.btn_gallery);
                tip.setAnchorReference(Gravity.TOP| Gravity.CENTER_HORIZONTAL);
                tip.setLayoutGravity(Gravity.TOP | Gravity.LEFT);
                tip.setLayoutReference(Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL);
                tip.setLayout(R.layout.balloon_tip_qupai_gallery_button);
                return tip;

            case BEAUTY_SKIN_TIP:
                // BeautySkinOverlay goes into the BalloonOverlay variable, so it takes the same
                // anchor and layout setup.
                tip = new BeautySkinOverlay();
                tip.setAnchor(R.id.beautyBtn);
                tip.setAnchorReference(Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL);
                tip.setLayoutGravity(Gravity.TOP | Gravity.LEFT);
                tip.setLayoutReference(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                tip.setLayout(R.layout.balloon_tip_qupai_beautify_skin);
                tip.setText(R.string.qupai_video_recorder_tip_beauty_skin);
                return tip;

        }

        // Unknown ids are passed to the Tutorial base.
        return super.onCreateOverlay(id);
    }

    private final ClipManager.Listener _ClipManagerListener = new ClipManager.Listener() {
        @Override
        public void onClipListChange(ClipManager clipManager, int evt) {

            // The tip fires only at exactly two clips. For example, going from 1 to 2 clips
            // triggers it, but going from 3 to 2 also matches.
            if (clipManager.getClipCount() == 2) {
                addOverlayOnce(PREF_FIRST_DELETE_TIP, FIRST_DELETE_TIP);
            }

            // The cast assumes the RECORDING_TIP slot only ever holds a RecordingTip, which is all
            // onCreateOverlay creates for it.
            RecordingTip tip = (RecordingTip) findOverlay(RECORDING_TIP);

            if (tip != null) {
                tip.onClipListChange(clipManager, evt);
            }
        }
    };

    private final ClipManager.OnClipChangeListener _OnClipChangeListener = new ClipManager.OnClipChangeListener() {
        @Override
        public void onClipChange(ClipManager source, Clip clip) {
            RecordingTip tip = (RecordingTip) findOverlay(RECORDING_TIP);

            if (tip != null) {
                tip.onClipChange(source, clip);
            }

        }
    };

    public boolean hasRecordingTip() {
        // False once the tip has been removed, or if it was never added because
        // RecordingTip.isEnabled failed.
        return findOverlay(RECORDING_TIP) != null;
    }

    public void setRecordingTipVisible(boolean value) {
        RecordingTip tip = (RecordingTip) findOverlay(RECORDING_TIP);

        if(tip != null) {
            tip.setVisible(value);
        }
    }


}
