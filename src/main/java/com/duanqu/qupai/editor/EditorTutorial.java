/*
 * Drives the editor's one-off hints and its step-by-step guide, storing counters and flags in the
 * supplied SharedPreferences so that hints stop repeating across sessions. The host Fragment must
 * implement FetchCurrentActiveTab, and onCreateView must run first to supply the
 * DIYOverlayMediator and read the guide flag. Outside code reports actions through sendEvent,
 * which dispatches to the guide steps (timeline or overlay, then preview, then completion). The
 * current step is tracked in guideStep and advanced by onTouch or by dialog clicks. Each hint is a
 * GuideDialog wrapping a DIYGuideOverlay: popup holds the current guide and tip holds the tab
 * hint, and a new one dismisses its predecessor first.
 */
package com.duanqu.qupai.editor;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.duanqu.qupai.project.UIEditorPage;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.utils.FontUtil;
import com.duanqu.qupai.utils.ToastUtils;

public class EditorTutorial {

    /**
     * Must be implemented by the Fragment passed to the constructor, because onResume and the
     * delayed hint runnables cast root to it to learn which editor tab is showing.
     */
    public static interface FetchCurrentActiveTab{

        int getCurrentActiveTab();
    }

    /**
     * Event codes accepted by sendEvent. EVENT_PREVIEW_BUTTON_CLICK is accepted but takes no
     * action.
     */
    public static final int EVENT_PREVIEW_BUTTON_CLICK      = 1;
    public static final int EVENT_OVERLAY_TAB_CLICK         = 2;
    public static final int EVENT_GUIDE_FOR_OVERLAY         = 3;
    public static final int EVENT_GUIDE_FOR_PREVIEW         = 4;
    public static final int EVENT_GUIDE_SWITCH_SHOW         = 5;
    public static final int EVENT_GUIDE_COMPLETED           = 6;
    public static final int EVENT_COMFIRM_OVERLAY_LIMIT     = 7;
    public static final int EVENT_GUIDE_FOR_TIMELINE        = 8;
    public static final int EVENT_ADD_OVERLAY               = 9;

    private Fragment root;
    private Context context;
    private SharedPreferences prefs ;
    private DIYOverlayMediator _Mediator;
    /**
     * True while the step-by-step guide is enabled. It is loaded from PREF_GUIDE_ENABLE in
     * onCreateView (default true) and cleared on completion or when no preview exists.
     */
    boolean isGuide ;
    /**
     * The current guide or more-paster dialog. dismissTip closes it, and each start method
     * replaces it.
     */
    GuideDialog popup;
    /**
     * The current guide step, one of the GUIDE_* values below or -1 after completion. Its initial
     * 0 matches none of them, so onTouch ignores touches until a guide step starts.
     */
    int guideStep;
    private final static int GUIDE_TIMELINE = 1;
    private final static int GUIDE_OVERLAY = 2;
    private final static int GUIDE_PREVIEW = 3;

    /**
     * Index of the tab the latest tab hint points at. The delayed runnable skips the hint if the
     * user is already on that tab.
     */
    int guideTab ;
    private static final String PREF_GUIDE_ENABLE = "first_dyn";
    private static final String PREF_FIRST_IN_EDITOR = "first_dyn_new";
    private static final String PREF_FIRST_SHOW_MORE_PASTER_TIME = "first_more_category_time";
    private static final String PREF_FIRST_SHOW_MORE_PASTER = "first_more_category";

    private static final String PREF_FIRST_IN_OVERLAY = "com.duanqu.qupai.tutorial.EditorTutorial.FIRST_IN_OVERLAY";
    private static final String PREF_GUIDE_SWITCH_STATE = "com.duanqu.qupai.tutorial.EditorTutorial.GUIDE_SWITCH_STATE";
    private static final String PREF_GUIDE_CONFIRM_LIMIT = "com.duanqu.qupai.tutorial.EditorTutorial.GUIDE_CONFIRM_LIMIT";
    private static final String PREF_GUIDE_NEEDED = "com.duanqu.qupai.tutorial.EditorTutorial.GUIDE_NEEDED";

    /**
     * The tab hint dialog, kept apart from popup so that dismissTip and dismissTabTip close them
     * independently.
     */
    GuideDialog tip;

    private View diyAniamtionNew;

    /**
     * Once this is set, every pending delayed hint runnable returns without showing anything.
     * Nothing in this class clears it.
     */
    private boolean cancelTabGuide;

    public EditorTutorial(Fragment editor_video_activity, SharedPreferences prefs) {
        root = editor_video_activity;
        context = root.getActivity();
        this.prefs = prefs;
    }

    /**
     * Must run before onResume, onTouch or any guide start, since those read _Mediator. The
     * new-badge view is looked up only while its preference is still true, so
     * trackOverlayEditorActivate hides the badge and clears the preference only in that case.
     */
    public void onCreateView(View v, DIYOverlayMediator Mediator){
        _Mediator = Mediator;
        // 更新新标签
        boolean isShowNew = prefs.getBoolean(PREF_FIRST_IN_EDITOR, true);
        if(isShowNew){
            diyAniamtionNew = v.findViewById(R.id.tab_effect_diy_animation_new);
            diyAniamtionNew.setVisibility(View.VISIBLE);
        }
        isGuide = prefs.getBoolean(PREF_GUIDE_ENABLE, true);

    }


    private void switchGuideOverlay(){
    }


    void trackOverlayEditorActivate() {
        if(diyAniamtionNew != null) {
            diyAniamtionNew.setVisibility(View.GONE);
            prefs.edit().putBoolean(PREF_FIRST_IN_EDITOR, false).apply();
        }

    }

    public boolean isInGuide() {
        return isGuide;
    }


    public void onPause() {
        dismissTip();
    }

    public void setCancelTabGuide() {
        cancelTabGuide = true;
    }

    /**
     * Reads pending hint text and its type code from preferences and does nothing when there is no
     * text. Types "1" to "5" map to the audio mix, MV, DIY animation, filter and caption tabs; the
     * first two also need a preview. The hint is skipped when its tab is already active. Example:
     * type "4" while on the caption tab sets guideTab to the filter index and anchors the hint on
     * tab_effect_filter.
     */
    public void onResume(){
        String tips = prefs.getString("com.duanqu.qupai.editvideo_content", "");
        if(TextUtils.isEmpty(tips)) return;
        String type = prefs.getString("com.duanqu.qupai.editvideo_type", "");
        int currentAR = ((FetchCurrentActiveTab)root).getCurrentActiveTab();
        if(TextUtils.equals(type, "1")) {
            if(_Mediator.preview == null) return;
            guideTab = UIEditorPage.AUDIO_MIX.index();
            if(currentAR == guideTab) return;
            showEditorTabTip(R.id.tab_effect_audio_mix, tips);
        }else if(TextUtils.equals(type, "2")) {
            if(_Mediator.preview == null) return;
            guideTab = UIEditorPage.MV.index();
            if(currentAR == guideTab) return;
            showEditorTabTip(R.id.tab_effect_mv, tips);
        }else if(TextUtils.equals(type, "3")) {
            guideTab = UIEditorPage.DIY_ANIMATION.index();
            if(currentAR == guideTab) return;
            showEditorTabTip(R.id.tab_effect_diy_animation, tips);
        }else if(TextUtils.equals(type, "4")) {
            guideTab = UIEditorPage.FILTER_EFFECT.index();
            if(currentAR == guideTab) return;
            showEditorTabTip(R.id.tab_effect_filter, tips);
        }else if(TextUtils.equals(type, "5")) {
            guideTab = UIEditorPage.CAPTION.index();
            if(currentAR == guideTab) return;
            showEditorTabTip(R.id.tab_effect_caption, tips);
        }
    }

    public void showEditorTabTip(final int anchor, final String text) {
        // The shown-count under the limit key is reset to 0 once a day has passed since the stored
        // time, and the first call only records the time. A hint is then scheduled only while the
        // count is below 3. Example: time stored 25 hours ago and count 3 gives a new time, count
        // 0, and a scheduled hint.
        final long time = prefs.getLong("com.duanqu.qupai.editvideo_time", -1);
        SharedPreferences.Editor edit = prefs.edit();
        long current = System.currentTimeMillis();
        if(time < 0) {
            edit.putLong("com.duanqu.qupai.editvideo_time", current);
        }else {
            long dalt = current - time;
            // 24*60*60*1000 = 86,400,000 ms, which is one day.
            if(dalt >= 24l*60*60*1000){
                edit.putLong("com.duanqu.qupai.editvideo_time", current);
                int guide = prefs.getInt("com.duanqu.qupai.editvideo_limit", 0);
                if(guide != 0) {
                    edit.putInt("com.duanqu.qupai.editvideo_limit", 0);
                }
            }
        }
        edit.apply();
        // Read after apply, which updates the in-memory preferences at once, so the reset above is
        // already visible here.
        final int first = prefs.getInt("com.duanqu.qupai.editvideo_limit", 0);
        if (first < 3 && root.getView() != null) {
            // Runs two seconds later. By then the fragment may be paused, hints may be cancelled
            // or the user may be on the target tab, so each of these is checked again before
            // showing.
            root.getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!root.isResumed()) return;
                    if(cancelTabGuide) return;
                    int currentAR = ((FetchCurrentActiveTab)root).getCurrentActiveTab();
                    if(currentAR != guideTab) {
                        dismissTabTip();
                        BalloonTipEditorTabOverlay overlay = new BalloonTipEditorTabOverlay();
                        overlay.setAnchor(anchor);
                        overlay.setText(text);
                        tip = GuideDialog.newInstance(overlay);
                        tip.setStyle(DialogFragment.STYLE_NO_INPUT);
                        tip.show(root.getFragmentManager(), "tip");
                        {
                            // Stores the count read when the hint was scheduled, plus one.
                            int count = first;
                            prefs.edit().putInt("com.duanqu.qupai.editvideo_limit", ++count).apply();
                        }
                    }
                }
            }, 2000);
        }
    }
    public void dismissTabTip() {
        if(tip != null) {
            tip.dismiss();
        }
    }


    /**
     * Uses the same one-day window as showEditorTabTip but with a 0/1 flag. The hint shows at most
     * once per window, and only if the DIY animation tab is active after the delay. Example: flag
     * 1 set 30 hours ago means the flag is cleared and the hint is scheduled.
     */
    public void showMorePasterGuide() {
        SharedPreferences.Editor edit = prefs.edit();
        long time = prefs.getLong(PREF_FIRST_SHOW_MORE_PASTER_TIME, -1);
        long current = System.currentTimeMillis();
        if(time < 0) {
            edit.putLong(PREF_FIRST_SHOW_MORE_PASTER_TIME, current);
        }else {
            long dalt = current - time;
            if(dalt >= 24l*60*60*1000){
                edit.putLong(PREF_FIRST_SHOW_MORE_PASTER_TIME, current);
                int guide = prefs.getInt(PREF_FIRST_SHOW_MORE_PASTER, 0);
                if(guide == 1) {
                    edit.putInt(PREF_FIRST_SHOW_MORE_PASTER, 0);                }
            }
        }
        edit.apply();
        int first = prefs.getInt(PREF_FIRST_SHOW_MORE_PASTER, 0);
        if (first == 0 && root.getView() != null) {
            root.getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!root.isResumed()) return;
                    if(cancelTabGuide) return;
                    int currentAR = ((FetchCurrentActiveTab)root).getCurrentActiveTab();
                    if(currentAR == UIEditorPage.DIY_ANIMATION.index()) {
                        dismissTip();
                        BalloonTipEditorTabOverlay overlay = new BalloonTipEditorTabOverlay();
                        overlay.setAnchor(R.id.group);
                        overlay.setLayout(R.layout.balloon_tip_qupai_overlay_more);
                        overlay.setText(root.getString(R.string.qupai_diy_guide_tip_batch));
                        popup = GuideDialog.newInstance(overlay);
                        popup.setStyle(DialogFragment.STYLE_NO_INPUT);
                        popup.show(root.getFragmentManager(), "tip");
                        // Marks the hint as shown until the next daily reset in
                        // showMorePasterGuide.
                        prefs.edit().putInt(PREF_FIRST_SHOW_MORE_PASTER, 1).apply();
                    }
                }
            }, 2000);
        }
    }

    public boolean isGuideTabTipVisiable() {
        return tip != null && tip.isVisible();
    }

    public int getGuideTab() {
        return guideTab;
    }

    /**
     * Only ACTION_DOWN while the guide is enabled advances steps. The timeline step goes to
     * preview unless the mediator is still in its edit-bar guide, the overlay step goes to
     * preview, and the preview step goes to completion. Any other step, including -1, ignores
     * touches.
     */
    public void onTouch(MotionEvent ev) {
        if(!isGuide) return;
        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
            if(guideStep == GUIDE_TIMELINE) {
                if(_Mediator.isEditbarGuide()) return;
                startGuideForPreview();
            }else if(guideStep == GUIDE_OVERLAY) {
                startGuideForPreview();
            }else if(guideStep == GUIDE_PREVIEW) {
                trackGuidePreviewStep();
            }
        }
    }

    public void dismissTip(){
        if(popup != null)
         popup.dismiss();
    }

    /**
     * Sets guideStep to -1 so later touches do nothing, then completes the guide through
     * sendEvent, which stores PREF_GUIDE_ENABLE as false.
     */
    public void trackGuidePreviewStep() {
        guideStep = -1;
        dismissTip();
        sendEvent(EVENT_GUIDE_COMPLETED);
    }

    /**
     * Nothing happens without a current edit. Without a preview the timeline step is skipped and
     * startGuideForPreview runs, which then only disables the guide.
     */
    public void startGuideForTimeLine() {
        if(_Mediator.currentEdit == null) return;
        if(_Mediator.preview == null){
            startGuideForPreview();
            return;
        }
        GuideTimelineOverlay overlay = new GuideTimelineOverlay(_Mediator.currentEdit.getEditData(),
                _Mediator._Tracker);
        overlay.setPositiveClick(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap may come after a touch already moved the guide to preview; this check
                // keeps the preview hint from being shown twice.
                if(guideStep == GUIDE_PREVIEW) return;
                startGuideForPreview();
            }
        });
        popup = GuideDialog.newInstance(overlay);
        popup.setTheme(R.style.Theme_Dialog_Overlay_Fullscreen_Gallery);
        guideStep = GUIDE_TIMELINE;
        popup.show(root.getFragmentManager(), "show");
    }

    /**
     * Closes any earlier guide, starts the current edit's own overlay tutorial, and shows the
     * overlay guide. Its confirm button ends that tutorial before moving on to preview.
     */
    public void startGuideForOverlay() {
        dismissTip();
        if(_Mediator.currentEdit == null) return;
        {
            _Mediator.currentEdit.playDIYOverlayTutorial();

        }
        GuideTSRDOverlay overlay = new GuideTSRDOverlay(_Mediator.currentEdit.getData());
        overlay.setPositiveClick(new OnClickListener() {
            @Override
            public void onClick(View view) {
                _Mediator.currentEdit.dismissOverlayGuide();
                startGuideForPreview();
            }
        });
        popup = GuideDialog.newInstance(overlay);
        popup.show(root.getFragmentManager(), "show");
        guideStep = GUIDE_OVERLAY;

    }

    /**
     * Without a preview the guide is turned off for this session only, since nothing is saved. The
     * balloon is anchored top-left on the preview and raised by the preview padding dimension.
     * STYLE_NO_INPUT keeps the dialog from taking touches, so they reach the editor beneath.
     */
    public void startGuideForPreview() {
        if(_Mediator.currentEdit == null) return;
        if(_Mediator.preview == null){
            isGuide = false;
            return;
        }
        dismissTip();
        int offsetY = - context.getResources().getDimensionPixelSize(R.dimen.qupai_tip_padding_preview_y);
        BalloonGuideOverlay underlay = generateBalloonGuideOverlay(R.id.preview, R.layout.balloon_tip_qupai_diy_play, 0, offsetY, Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.LEFT, null, null);
        popup = GuideDialog.newInstance(underlay);
        popup.setStyle(DialogFragment.STYLE_NO_INPUT);
        popup.setTheme(R.style.Theme_Dialog_Overlay_Fullscreen_Gallery);
        guideStep = GUIDE_PREVIEW;
        popup.show(root.getFragmentManager(), "show");

    }

    /**
     * Closes the current tip only the first time and records that in PREF_FIRST_IN_OVERLAY.
     */
    private void startGuideForOverlayTab(){
        boolean first = prefs.getBoolean(PREF_FIRST_IN_OVERLAY, true);
        if (first) {
            dismissTip();
            prefs.edit().putBoolean(PREF_FIRST_IN_OVERLAY, false).apply();
        }
    }



    /**
     * Shows the switch balloon on the guide switch with a BOTTOM|LEFT anchor reference. Its
     * positive button only closes it, and it has no negative action.
     */
    private void startGuideForSwitch() {
        dismissTip();
        BalloonGuideOverlay underlay = generateBalloonGuideOverlay(R.id.guide_switch, R.layout.balloon_tip_qupai_guide_switch, 0, 0, Gravity.BOTTOM | Gravity.LEFT, Gravity.TOP | Gravity.LEFT, new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissTip();
            }
        }, null);
        popup = GuideDialog.newInstance(underlay);
        popup.show(root.getFragmentManager(), "show");
    }

    /**
     * Same as startGuideForSwitch but with the close layout and the balloon moved 30 pixels down.
     */
    private void startGuideForSwitchClose() {
        dismissTip();
        BalloonGuideOverlay underlay = generateBalloonGuideOverlay(R.id.guide_switch, R.layout.balloon_tip_qupai_guide_switch_close, 0, 30, Gravity.BOTTOM | Gravity.LEFT, Gravity.TOP | Gravity.LEFT, new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissTip();
            }
        }, null);
        popup = GuideDialog.newInstance(underlay);
        popup.show(root.getFragmentManager(), "show");
    }

    /**
     * Its negative button turns the guide back on for this session only (isGuide; the preference
     * stays unchanged) and shows a toast.
     */
    private void startGuideForSwitchDismiss(){
        dismissTip();
        BalloonGuideOverlay underlay = generateBalloonGuideOverlay(R.id.guide_switch, R.layout.balloon_tip_qupai_guide_switch_again, 0, 30, Gravity.BOTTOM | Gravity.LEFT, Gravity.TOP | Gravity.LEFT, new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissTip();
            }
        }, new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissTip();
                isGuide = true;
                ToastUtils.showToast(context,"引导已开启，提示将在添加动图/字幕时出现");
            }
        });
        popup = GuideDialog.newInstance(underlay);
        popup.show(root.getFragmentManager(), "show");
    }

    /**
     * Bundles the common balloon settings. A null listener is passed straight to the overlay, as
     * the switch methods do for their negative button.
     */
    private BalloonGuideOverlay generateBalloonGuideOverlay(int anchor_id, int layout_id, int offsetX, int offsetY, int anchor_ref, int layout_gravity, OnClickListener pListener, OnClickListener nLisntener){
        BalloonGuideOverlay underlay = new BalloonGuideOverlay();
        underlay.setLayout(layout_id);
        underlay.setAnchor(anchor_id);
        underlay.setOffsetY(offsetY);
        underlay.setOffsetX(offsetX);
        underlay.setLayoutGravity(layout_gravity);
        underlay.setAnchorReference(anchor_ref);
        underlay.setPositiveClick(pListener);
        underlay.setNegativeClick(nLisntener);
        return underlay;
    }

    /**
     * Single entry point for editor actions. The guide-start cases may replace popup.
     */
    public void sendEvent(final int event){
        switch (event){
            case EVENT_PREVIEW_BUTTON_CLICK:
                break;
            case EVENT_OVERLAY_TAB_CLICK:
                trackOverlayEditorActivate();
                showMorePasterGuide();
                break;
            case EVENT_GUIDE_FOR_OVERLAY:
                startGuideForOverlay();
                break;
            case EVENT_GUIDE_FOR_PREVIEW:
                trackGuidePreviewStep();
                break;
            case EVENT_GUIDE_SWITCH_SHOW:
                startGuideForSwitch();
                break;
            // Completion saves both the guide flag and PREF_GUIDE_NEEDED as false, so onCreateView
            // will not enable the guide in later sessions.
            case EVENT_GUIDE_COMPLETED:
                isGuide = false;
                prefs.edit().putBoolean(PREF_GUIDE_ENABLE, false).apply();
                boolean isNeeded = prefs.getBoolean(PREF_GUIDE_NEEDED, true);
                if(isNeeded){
                    prefs.edit().putBoolean(PREF_GUIDE_NEEDED, false).apply();
                }
                break;
            case EVENT_COMFIRM_OVERLAY_LIMIT:
                // Counts confirmations only while the guide is off and stops at 3. Example: stored
                // 0 gives 1, 1 gives 2, 2 gives 3, and at 3 it returns early. Both branches write
                // the same value.
                if(!isGuide) {
                    int limit = prefs.getInt(PREF_GUIDE_CONFIRM_LIMIT, 0);
                    if (limit == 3) {
                        return;
                    }
                    else if (++limit == 2) {
                        prefs.edit().putInt(PREF_GUIDE_CONFIRM_LIMIT, limit).apply();
                    }else if(limit <= 3){
                        prefs.edit().putInt(PREF_GUIDE_CONFIRM_LIMIT, limit).apply();
                    }
                }
                break;
            case EVENT_GUIDE_FOR_TIMELINE:
                startGuideForTimeLine();
                break;
            // Adding an overlay starts the timeline step only while the guide is enabled.
            case EVENT_ADD_OVERLAY:
                if(isGuide) {
                    sendEvent(EVENT_GUIDE_FOR_TIMELINE);
                }
                break;
        }
    }

    /**
     * Hosts one DIYGuideOverlay, passing view creation and the start, stop and destroy-view
     * callbacks on to it, and keeps the system bars hidden while alive. Style and theme must be
     * set before show, since onCreate applies them.
     */
    public static class GuideDialog extends DialogFragment {

        private int dialogStyle = STYLE_NO_FRAME;
        private int theme = R.style.Theme_Dialog_Overlay_Fullscreen;
        /**
         * Static, so each new dialog's onCreate replaces the handler shared by all instances.
         */
        private static Handler sHandler;
        private FrameLayout root;

        public void setOverlay(DIYGuideOverlay mOverlay) {
            overlay = mOverlay;
        }

        private DIYGuideOverlay overlay;
        public static GuideDialog newInstance(DIYGuideOverlay underlay) {
            GuideDialog dialog = new GuideDialog();
            dialog.setOverlay(underlay);
            return dialog;
        }

        /**
         * Unlike the two-argument setStyle, this only records the style; onCreate applies it
         * together with the theme.
         */
        public void setStyle(int style) {
            dialogStyle = style;
        }

        public void setTheme(int style) {
            theme = style;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            setStyle(dialogStyle, theme);
            // Hides the bars once now and again after every system UI visibility change, so bars
            // the user brings back are hidden again.
            sHandler = new Handler();
            sHandler.post(mHideRunnable);
            View decorView = getActivity().getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener
                    (new View.OnSystemUiVisibilityChangeListener() {
                        public void onSystemUiVisibilityChange(int visibility) {
                            sHandler.post(mHideRunnable);
                        }});

            super.onCreate(savedInstanceState);
        }


        // Hides the navigation bar; on API 19+ also fullscreen and immersive
        Runnable mHideRunnable = new Runnable() {
            @Override
            public void run() {
                // A posted run can happen after the dialog is detached, when getActivity returns
                // null.
                if(getActivity() == null)
                    return;
                int flag;
                int curApiVersion = Build.VERSION.SDK_INT;
                if(curApiVersion >= 19) flag =  0x0002 | 0x0004 | 0x0800;
                else flag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                getActivity().getWindow().getDecorView()
                        .setSystemUiVisibility(flag);
            }
        };

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            root = (FrameLayout) FontUtil.applyFontByInflate(this.getActivity(), R.layout.guide_tip_qupai_dialog, container, false);
            overlay.onCreateView(this, root);
            // Setting a listener makes the root clickable, so taps on its empty areas are consumed
            // there.
            root.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            return root;
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);

            return dialog;
        }

        @Override
        public void onStart() {
            super.onStart();

            overlay.onStart(this);
        }

        @Override
        public void onStop() {
            super.onStop();
            overlay.onStop(this);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            overlay.onDestroyView(this, root);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            View decorView = getActivity().getWindow().getDecorView();
            // Removes the listener set in onCreate so the activity's decor view stops posting this
            // dialog's runnable.
            decorView.setOnSystemUiVisibilityChangeListener(null);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);

        }
    }
}
