/*
 * Decides which coach-mark overlays appear on the recording screen, using SharedPreferences flags
 * so that tips are not repeated. With the insert-tutorial flag still set and a guide configured,
 * the constructor shows a gallery dialog and clears the flag. Closing that dialog fires
 * EVENT_BEAUTY_SKIN_SHOW, which queues the recording and beauty-skin tips; otherwise the
 * constructor queues them directly. onCreateView attaches clip listeners that show the
 * first-delete tip at two clips and forward clip events to the recording tip. onCreateOverlay
 * builds each overlay by id, anchored to a view of the recorder layout.
 */
package com.duanqu.qupai.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.Gravity;

import com.duanqu.qupai.DraftsActivity;
import com.duanqu.qupai.engine.session.SessionPage;
import com.duanqu.qupai.engine.session.UISettings;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.tutorial.Tutorial;
import com.duanqu.qupai.widget.overlay.BalloonOverlay;
import com.duanqu.qupai.widget.overlay.Overlay;
import com.duanqu.qupai.widget.overlay.OverlayManager;

/**
 * Tutorial management for the recording UI.
 */

class RecordTutorial extends Tutorial {

    /**
     * sendEvent acts on EVENT_SAVE_BUTTON_CLICK, EVENT_DELETE_BUTTON_SELECT and
     * EVENT_BEAUTY_SKIN_SHOW; any other value falls through to default.
     */
    public static final int EVENT_SAVE_BUTTON_CLICK = 1;
    public static final int EVENT_DELETE_BUTTON_SELECT = 2;
    public static final int EVENT_INSERT_ACTIVATED = 5;
    public static final int  EVENT_GALLERY_BUTTON_SHOW = 6;
    public static final int  EVENT_GALLERY_BUTTON_HIDE = 7;
    public static final int  EVENT_BEAUTY_SKIN_SHOW = 8;
    /**
     * Preference keys paired with tip ids in calls to the base class's addOverlayOnce.
     */
    private static final String PREF_FIRST_DELETE_TIP = "com.duanqu.qupai.tutorial.RecordTutorial.FIRST_DELETE_TIP";
    private static final String PREF_SAVE_COMPLETION_TIP = "com.duanqu.qupai.tutorial.RecordTutorial.SAVE_COMPLETION_TIP";
    private static final String PREF_DELETE_CONFIRM_TIP = "com.duanqu.qupai.tutorial.RecordTutorial.DELETE_CONFIRM_TIP";
    private static final String PREF_BEAUTY_SKIN_TIP = "com.duanqu.qupai.tutorial.RecordTutorial.PREF_BEAUTY_SKIN_TIP";
    private static final String PREFS_INSERT_TUTORIAL = "com.duanqu.qupai.tutorial.INSERT_TUTORIAL";
    /**
     * Request code passed when starting the drafts activity from the gallery dialog.
     */
    private static final int REQUEST_PICK_FROM_DRAFT = 306;

    /**
     * Overlay ids that onCreateOverlay switches on and that findOverlay and removeOverlay look up.
     */
    private static final int SAVE_COMPLETION_TIP = 1;
    private static final int DELETE_CONFIRM_TIP = 2;
    private static final int FIRST_DELETE_TIP = 3;
    private static final int RECORDING_TIP = 4;
    private static final int GALLERY_IMPORT_TIP = 5;
    private static final int BEAUTY_SKIN_TIP = 6;

    private VideoRecordFragment _Root;
    private ClipManager _ClipManager;
    private SharedPreferences _Prefs;
    private Tracker _Tracker;
    private Context _Context;

    public RecordTutorial(VideoRecordFragment root,
                          ClipManager clipManager,
                          OverlayManager overlayManager,
                          SharedPreferences prefs,
                          Tracker tracker,
                          UISettings ui_settings) {

        super(root.getActivity(), overlayManager, prefs);
        _Root = root;
        _ClipManager = clipManager;
        _Prefs = prefs;
        _Tracker = tracker;
        _Context =root.getActivity();

        // A missing key defaults to true, so the first run with a guide configured shows the
        // gallery dialog.
        boolean value = _Prefs.getBoolean(PREFS_INSERT_TUTORIAL, true);
        if(value && ui_settings.hasGuide()) {
            GalleryTutorial galleryTip =GalleryTutorial.newInstance();
            galleryTip.setListener(new GalleryTutorial.GalleryListener() {

                @Override
                public void openGalleryPage() {
                    _Tracker.sendEvent("record_importhint_ok",_Context);
                    //start gallery interface
                    Activity act = _Root.getActivity();
                    // Assumes the hosting activity implements SessionPage, so its page request can
                    // be forwarded to DraftsActivity.
                    new DraftsActivity.Request(((SessionPage)act).getPageRequest()).startForResult(act,REQUEST_PICK_FROM_DRAFT);
                }

                @Override
                public void dismissDialog() {
                    _Tracker.sendEvent("record_importhint_close",_Context);
                    // Closing the dialog queues the same recording and beauty-skin tips that the
                    // else branch below would have added.
                    sendEvent(EVENT_BEAUTY_SKIN_SHOW);
                }
            });
            galleryTip.show(_Root.getFragmentManager(),"show");
            // The flag is cleared right after showing, with a synchronous commit, so the dialog
            // does not appear on later launches.
            _Prefs.edit().putBoolean(PREFS_INSERT_TUTORIAL,false).commit();
            _Tracker.sendEvent("RECORD_IMPORTHINT_SHOW",_Context);
        }else{
            if (RecordingTip.isEnabled(prefs)) {
                addOverlay(RECORDING_TIP);
            }
            // The beauty_tips flag is cleared as soon as its overlay is added, so the beauty-skin
            // tip is added at most once across launches.
            if(_Prefs.getBoolean("com.duanqu.qupai.tutorial.beauty_tips",true)){
                addOverlay(BEAUTY_SKIN_TIP);
                _Prefs.edit().putBoolean("com.duanqu.qupai.tutorial.beauty_tips",false).apply();
            }
        }

    }

    public void onCreateView(RecorderBinding binding){
        binding.addListener(_ClipManagerListener);
        binding.addClipChangeListener(_OnClipChangeListener);
    }

    /**
     * Any touch dismisses the delete, save and beauty-skin tips; the recording tip is left in
     * place.
     */
    public void onTouch() {

        removeOverlay(DELETE_CONFIRM_TIP);
        removeOverlay(FIRST_DELETE_TIP);
        removeOverlay(SAVE_COMPLETION_TIP);
        removeOverlay(BEAUTY_SKIN_TIP);
    }

    public void sendEvent(int event) {

        switch (event) {
            case EVENT_SAVE_BUTTON_CLICK: {
                addOverlayOnce(RecordTutorial.PREF_SAVE_COMPLETION_TIP, SAVE_COMPLETION_TIP);
            } break;
            case EVENT_DELETE_BUTTON_SELECT: {
                addOverlayOnce(RecordTutorial.PREF_DELETE_CONFIRM_TIP, DELETE_CONFIRM_TIP);

                // Selecting delete swaps the first-delete tip for the confirm-delete tip.
                removeOverlay(FIRST_DELETE_TIP);
            } break;
            // Repeats the constructor's else branch for the path where the gallery dialog was
            // shown first.
            case EVENT_BEAUTY_SKIN_SHOW: {
                if (RecordingTip.isEnabled(_Prefs)) {
                    addOverlay(RECORDING_TIP);
                }
                if(_Prefs.getBoolean("com.duanqu.qupai.tutorial.beauty_tips",true)){
                    addOverlay(BEAUTY_SKIN_TIP);
                    _Prefs.edit().putBoolean("com.duanqu.qupai.tutorial.beauty_tips",false).apply();
                }
            }break;
            default:
                break;
        }
    }

    @Override
    protected Overlay onCreateOverlay(int id) {

        switch (id) {
            case SAVE_COMPLETION_TIP: {

                BalloonOverlay overlay = new BalloonOverlay();
                overlay.setAnchor(R.id.btn_gallery);
                overlay.setAnchorReference(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                overlay.setLayoutGravity(Gravity.TOP | Gravity.LEFT);
                overlay.setLayoutReference(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                // The offset is converted from dp to pixels; for example 4 dp at display density
                // 2.0 gives 8 px.
                overlay.setOffsetY((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                        _Context.getResources().getDisplayMetrics()));
                overlay.setLayout(R.layout.balloon_tip_qupai_recorder_center_top);
                overlay.setText(R.string.qupai_video_recorder_tip_save_completion);

                return overlay;
            }
            case DELETE_CONFIRM_TIP: {

                BalloonOverlay overlay = new BalloonOverlay();
                overlay.setAnchor(R.id.btn_delete_last_clip);
                overlay.setAnchorReference(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                overlay.setLayoutGravity(Gravity.TOP | Gravity.LEFT);
                overlay.setLayoutReference(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                overlay.setOffsetY((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                        _Context.getResources().getDisplayMetrics()));
                overlay.setLayout(R.layout.balloon_tip_qupai_recorder_center_bottom);
                overlay.setText(R.string.qupai_video_recorder_tip_confirm_delete);

                return overlay;
            }
            case FIRST_DELETE_TIP: {

                BalloonOverlay overlay = new BalloonOverlay();
                overlay.setAnchor(R.id.btn_delete_last_clip);
                overlay.setAnchorReference(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                overlay.setLayoutGravity(Gravity.TOP | Gravity.LEFT);
                overlay.setLayoutReference(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                overlay.setOffsetY((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                        _Context.getResources().getDisplayMetrics()));
                overlay.setLayout(R.layout.balloon_tip_qupai_recorder_center_bottom);
                overlay.setText(R.string.qupai_video_recorder_tip_first_delete);

                return overlay;
            }
            case RECORDING_TIP: {

                // The recording tip gets the clip manager and preferences, and is later fed clip
                // events by the listeners below.
                return new RecordingTip(_ClipManager, getPrefs());
            }
            case  GALLERY_IMPORT_TIP: {
                BalloonOverlay overlay = new BalloonOverlay();
                overlay.setAnchor(R.id.camera_surface2);
                overlay.setAnchorReference(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                overlay.setLayoutGravity(Gravity.TOP | Gravity.LEFT);
                overlay.setLayoutReference(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                overlay.setLayout(R.layout.balloon_tip_qupai_gallery_button);

                return overlay;
            }
            case BEAUTY_SKIN_TIP:{
                BeautySkinOverlay overlay = new BeautySkinOverlay();
                overlay.setAnchor(R.id.beautyBtn);
                overlay.setAnchorReference(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                overlay.setLayoutGravity(Gravity.TOP | Gravity.LEFT);
                overlay.setLayoutReference(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                // The 25 dp offset is negated; for example, at density 3.0 it becomes -75 px.
                overlay.setOffsetY(-(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,25,
                        _Context.getResources().getDisplayMetrics()));
                overlay.setLayout(R.layout.balloon_tip_qupai_beautify_skin);
                overlay.setText(R.string.qupai_video_recorder_tip_beauty_skin);
                return overlay;
            }
        }
        // Ids without a case here are left to the base class.
        return super.onCreateOverlay(id);
    }

    private final ClipManager.Listener _ClipManagerListener = new ClipManager.Listener() {

        @Override
        public void onClipListChange(ClipManager manager, int mask) {

            // Fires only when the count is exactly two and nothing is recording, for example right
            // after a second clip finishes.
            if (manager.getClipCount() == 2 && !manager.isRecording()) {

                addOverlayOnce(RecordTutorial.PREF_FIRST_DELETE_TIP, FIRST_DELETE_TIP);
            }

            // findOverlay returns null unless the recording tip was added, so clip events are
            // forwarded only while it exists.
            RecordingTip tip = (RecordingTip) findOverlay(RECORDING_TIP);
            if (null != tip) {
                tip.onClipListChange(manager, mask);
            }
        }
    };

    private final ClipManager.OnClipChangeListener _OnClipChangeListener = new ClipManager.OnClipChangeListener() {
        @Override
        public void onClipChange(ClipManager manager, Clip clip) {
            RecordingTip tip = (RecordingTip) findOverlay(RECORDING_TIP);
            if (null != tip) {
                tip.onClipChange(manager, clip);
            }
        }
    };

    /**
     * True while a recording-tip overlay is registered.
     */
    public boolean hasRecordingTip() {
        return null != findOverlay(RECORDING_TIP);
    }

    public void setRecordingTipVisible(boolean value) {

        // Does nothing when no recording tip was added.
        RecordingTip tip = (RecordingTip) findOverlay(RECORDING_TIP);

        if (null != tip) {

            tip.setVisible(value);
        }
    }
}
