/*
 * Turns editor clicks, double taps and event ids into named analytics events through sendEvent. It
 * also drives a first-run overlay guide and a tab tip that shows a limited number of times per
 * day. onCreateView must run before the guide methods, because it stores the mediator and guide
 * mask they use and reads the first_dyn flags from the AppGlobalSetting preferences. The guide
 * moves through guideStep: startGuideTimeLine shows the timeline balloon, a touch-down moves on to
 * startGuidePlay, and a second touch-down ends the guide by writing first_dyn false. onResume
 * reads the tip content and type from the resource-tips preferences and shows
 * DynamicEditVideoTabTip when the target tab is not already active, and onPause dismisses that
 * tip.
 */
package com.duanqu.qupai.editor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.duanqu.qupai.VideoActivity;
import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.bean.DIYOverlayCategory;
import com.duanqu.qupai.dagger.PerFragment;
import com.duanqu.qupai.project.UIEditorPage;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.utils.FontUtil;
import com.duanqu.qupai.utils.ViewUtil;

import java.util.Map;

import javax.inject.Inject;

/**
 * Scoped per fragment; it extends Tracker for sendEvent and the lifecycle hooks, and implements
 * the guide callbacks declared by DIYOverlayMediator.
 */
@PerFragment
class EditorTracker extends Tracker implements DIYOverlayMediator.DIYOverlayGuide {

    /**
     * The fragment's activity, used for preferences, resources, inflation and as the context of
     * every sendEvent call.
     */
    private final Context _Context;

    /**
     * Keeps the fragment so that onResume and showMorePasterGuide can query its active tab and its
     * resumed state.
     */
    @Inject public
    EditorTracker(final VideoEditFragment2 fragment,Tracker tracker) {
        this.root=fragment;
        this._Context = fragment.getActivity();
    }
    
    private VideoEditFragment2 root;

    /**
     * Maps the clicked view's id to an event name. The type of data depends on the id, so each
     * cast below assumes the caller passes the matching type. Ids not listed here send nothing.
     */
    @Override
    public void onClick(final View view, final Object data) {
        final int cid = view.getId();
        if (R.id.preview == cid) {
            sendEvent("gif_preview", _Context);

        }else if(R.id.category_more==cid){
            sendEvent("gif_more_button", _Context);
        }else if(R.id.category_item==cid){
            DIYOverlayCategory category = (DIYOverlayCategory) data;
            // Only the category whose id is 1 is tracked, and a null category is ignored.
            if(category!=null&&category.categoryId==1){
                sendEvent("gif_common_classify", _Context);
            }
        }else if(R.id.asset_item_more==cid){
            AssetRepository.Kind kind = (AssetRepository.Kind) data;
            // Kinds other than SOUND and MV send no event.
            switch (kind){
                case SOUND:
                    sendEvent("music_more", _Context);
                    break;
                case MV:
                    sendEvent("mv_more", _Context);
                    break;
            }
        }else if(R.id.change_diy_group==cid){
            DIYOverlayCategory categ = (DIYOverlayCategory) data;
            // An isLocal value of 0 sends the completed-download event, and any other value sends
            // the continue-download event.
            if(categ.isLocal==0){
                sendEvent("gif_completedownload_button", _Context);
            }else {
                sendEvent("gif_completeGoaheaddownload_button", _Context);
            }
        }else if(R.id.asset_item_overlay==cid){
            sendEvent("gif_time_insert", _Context);
        }else if (R.id.btn_edit_overlay_cancel==cid) {
            sendEvent("gif_delete", _Context);
        }else if (R.id.btn_edit_overlay_text==cid) {
            sendEvent("gif_edit_clickbtn", _Context);
        }else if (R.id.btn_edit_overlay_mirror==cid) {
            sendEvent("gif_turn_button", _Context);
        }
    }


    @Override
    public void onDoubleTap(View view) {
        final int cid = view.getId();
        if (R.id.edit_overlay == cid) {
            sendEvent("gif_edit_doubleclick", _Context);
        }
    }

    /**
     * Set when the user moves to another tab. The delayed runnable in showMorePasterGuide checks
     * this flag to skip the tab tip, then clears it.
     */
    private boolean cancelTabGuide;
    public void setCancelTabGuide(){
        cancelTabGuide=true;
    }

    /**
     * Set in onCreateView; the guide steps read its timeline bar, its preview view and its current
     * edit.
     */
    private DIYOverlayMediator _Mediator;
    //GIF新手引导
     boolean isGuide;
     /**
      * The "new" badge on the DIY animation tab. It is non-null only when both first_dyn and
      * first_dyn_new were still true at onCreateView.
      */
     private View diyAniamtionNew;

    GuideDIYMaskMeditor guideMask;

    /**
     * The single guide balloon; createTip replaces it and dismissTip hides it.
     */
    PopupWindow popup;

    /**
     * Dismisses any showing balloon before building a new one, so at most one guide tip is
     * visible. The transparent drawable means only the tip view itself is drawn.
     */
    void createTip(View tip) {
        dismissTip();
        popup = new PopupWindow(tip,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        popup.setBackgroundDrawable(new ColorDrawable(0));
    }


    void onCreateView(View root, DIYOverlayMediator mediator) {
        this._Mediator = mediator;
        guideMask = new GuideDIYMaskMeditor(root);
        // Both flags default to true, so a first launch starts the guide and shows the badge.
        isGuide = _Context.getSharedPreferences("AppGlobalSetting", Context.MODE_PRIVATE).getBoolean("first_dyn", true);
        if (isGuide){
            boolean isShowNew = _Context.getSharedPreferences("AppGlobalSetting", Context.MODE_PRIVATE).getBoolean("first_dyn_new", true);
            if (isShowNew){
                diyAniamtionNew = root.findViewById(R.id.tab_effect_diy_animation_new);
                diyAniamtionNew.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Ends the guide by hiding the mask and the balloon. first_dyn is persisted as false only
     * while the guide is active, so later sessions skip the guide.
     */
    void trackPreviewClick() {
        guideMask.hideGuideMask();
        dismissTip();
        if (isGuide) {
            _Context.getSharedPreferences("AppGlobalSetting", Context.MODE_PRIVATE).edit().putBoolean("first_dyn", false).commit();
            isGuide = false;
        }
    }

    /**
     * Hides the badge once the overlay editor opens, and persists first_dyn_new as false so the
     * badge stays hidden on later launches. Does nothing if the badge was never shown.
     */
    void trackOverlayEditorActivate(){
        if(diyAniamtionNew!=null){
            diyAniamtionNew.setVisibility(View.GONE);
            _Context.getSharedPreferences("AppGlobalSetting", Context.MODE_PRIVATE).edit().putBoolean("first_dyn_new", false).commit();
        }
    }

    /**
     * Same steps as trackPreviewClick; trackTouch calls it for a touch-down during the preview
     * step.
     */
    public void trackGuidePreviewStep(){
        guideMask.hideGuideMask();
        dismissTip();
        if (isGuide) {
            _Context.getSharedPreferences("AppGlobalSetting", Context.MODE_PRIVATE).edit().putBoolean("first_dyn", false).commit();
            isGuide = false;
        }
    }

    /**
     * Only hides the mask while the guide is still active.
     */
    void trackBackClick(){
        if(isGuide){
            guideMask.hideGuideMask();
        }
    }

    /**
     * Does nothing when no popup has been created yet or when the popup is already hidden.
     */
    @Override
    public void dismissTip() {
        if (popup != null) {
            if (popup.isShowing()) {
                popup.dismiss();
            }
        }
    }

    /**
     * Leaves the timeline step: the balloon is removed, but the mask is shown again for the play
     * step that follows.
     */
    void trackGuideTimelineStep(){
        dismissTip();
        guideMask.showGuideMask();
    }

    @Override
    public void hideGuideMask() {
        guideMask.hideGuideMask();
    }

    /**
     * While the guide is active, re-shows the mask and moves on to the play step; otherwise it
     * does nothing.
     */
    @Override
    public void onEditBarCompleted() {
        if (isGuide) {
            dismissTip();
            guideMask.showGuideMask();
            startGuidePlay();
        }
    }

    /**
     * Returns isGuide itself, which stays true until the preview step or a preview click ends the
     * guide.
     */
    @Override
    public boolean isGuideCompleted() {
        return isGuide;
    }

    /**
     * Holds GUIDE_TIMELINE or GUIDE_PREVIEW. It is 0 until a step starts, and while it is 0
     * trackTouch ignores every touch.
     */
    int guideStep;

    private static final int GUIDE_TIMELINE = 1;
    private static final int GUIDE_PREVIEW = 2;


    /**
     * First guide step: it highlights the timeline, requests a new layout of the preview, and
     * anchors the balloon below the timeline bar view, offset by the timeline padding dimensions.
     */
    @Override
    public void startGuideTimeLine() {
        guideMask.showGuideMaskTimeline();
        _Mediator.getTimelineBar().showGuideTimeline();
        _Mediator.preview.requestLayout();
        View tip = FontUtil.applyFontByInflate(_Context, R.layout.balloon_tip_qupai_diy_timeline_left, null);
        createTip(tip);
        guideStep = GUIDE_TIMELINE;
        Resources res = this._Context.getResources();
        popup.showAsDropDown(_Mediator.getTimelineBar().getView(), res.getDimensionPixelSize(R.dimen.qupai_tip_padding_timeline_x), res.getDimensionPixelSize(R.dimen.qupai_tip_padding_timeline_y));
    }

    /**
     * Second guide step. With no current edit there is nothing for the step to point at, so the
     * mask is hidden and guideStep is left unchanged.
     */
    public void startGuidePlay() {
        if (_Mediator.currentEdit == null) {
            guideMask.hideGuideMask();
            return;
        }
        ViewUtil.bringToFront(_Mediator.preview);
        View tip = FontUtil.applyFontByInflate(_Context, R.layout.balloon_tip_qupai_diy_play, null);
        createTip(tip);
        guideStep = GUIDE_PREVIEW;
        Resources res = this._Context.getResources();
        // The negative y offset lifts the balloon from below the preview to above it. For example,
        // with a 600 px preview and 20 px of padding, the offset is -620, which places the
        // balloon's top 20 px above the preview's top.
        popup.showAsDropDown(_Mediator.preview, 0, -_Mediator.preview.getHeight() - res.getDimensionPixelSize(R.dimen.qupai_tip_padding_preview_y));
    }



    /**
     * Advances the guide on touch-down events only; other actions, and every touch after the guide
     * has ended, are ignored.
     */
    public void trackTouch(MotionEvent ev) {
        if (!isGuide)
            return;

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (guideStep == GUIDE_TIMELINE) {
                // While the timeline bar still shows its edit-bar guide, the touch does not
                // advance the step.
                if(_Mediator.getTimelineBar().isEditbarGuide()){
                    return;
                }
                trackGuideTimelineStep();
                startGuidePlay();
            } else if (guideStep == GUIDE_PREVIEW) {
                trackGuidePreviewStep();
            }
        }
    }

    /**
     * Maps each event id to an event name; ids not listed here send nothing.
     */
    @Override
    public void track(int id, Map<String, String> params) {
        if (id==R.id.qupai_event_gif_change) {
            sendEvent("gif_change", _Context);
        } else if (id==R.id.qupai_event_gif_time_length) {
            sendEvent("gif_time_length", _Context);
        } else if (id==R.id.qupai_event_gif_time_map) {
            sendEvent("gif_time_map", _Context);
        } else if (id==R.id.qupai_event_gif_completedownload_no) {
            sendEvent("gif_completedownload_no", _Context);
        } else if (id==R.id.qupai_event_gif_completedownload_now) {
            sendEvent("gif_completedownload_now", _Context);
        } else if (id==R.id.qupai_event_gif_completedownload_close) {
            sendEvent("gif_completedownload_close", _Context);
        } else if (id==R.id.qupai_event_gif_move) {
            sendEvent("gif_move", _Context);
        } else if (id==R.id.qupai_event_gif_rotate) {
            sendEvent("gif_rotate", _Context);
        } else if (id==R.id.qupai_event_download_special_font){
            sendEvent("AppointTypeface_yes", _Context);
        } else if (id==R.id.qupai_event_cancel_special_font) {
            sendEvent("AppointTypeface_no", _Context);
        } else if (id==R.id.qupai_event_edit_next) {
            sendEvent("edit_next", _Context);
        } else if (id==R.id.qupai_event_edit_save) {
            sendEvent("edit_save", _Context);
        } 
    }

    /**
     * Index of the tab the tab tip points to, set in onResume from the stored type.
     */
    int guideTab;

    public int getGuideTab() {
        return guideTab;
    }

    public void dismissTabTip(){
        if (tip != null) {
            tip.dismiss();
        }
    }

    public boolean isGuideTabTipVisiable(){
        return tip!=null&&tip.isVisible();
    }

    /**
     * A tip is shown only when the stored content is non-empty. Types "1" to "4" select the audio
     * mix, MV, DIY animation or filter tab, and guideTab is set even when no tip is shown because
     * that tab is already active. Any other type leaves guideTab unchanged.
     */
    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sp = _Context.getSharedPreferences(VideoActivity.PREF_RES_TIPS_NAME, Context.MODE_PRIVATE);
        String content = sp.getString("com.duanqu.qupai.editvideo_content", "");
        if(TextUtils.isEmpty(content)){
            return;
        }
        String type=sp.getString("com.duanqu.qupai.editvideo_type", "");
        int currentTab = root.getCurrentActiveTab();
        if(TextUtils.equals(type,"1")){
            guideTab= UIEditorPage.AUDIO_MIX.index();
            if(currentTab!=guideTab){
                showMorePasterGuide(sp,root.getCurrentActiveTabView(UIEditorPage.AUDIO_MIX.index()));
            }
        }else if(TextUtils.equals(type,"2")){
            guideTab = UIEditorPage.MV.index();
            if(currentTab!=guideTab){
                showMorePasterGuide(sp,root.getCurrentActiveTabView(UIEditorPage.MV.index()));
            }
        }else if(TextUtils.equals(type,"3")){
            guideTab = UIEditorPage.DIY_ANIMATION.index();
            if(currentTab!=guideTab){
                showMorePasterGuide(sp, root.getCurrentActiveTabView(UIEditorPage.DIY_ANIMATION.index()));
            }
        }else if(TextUtils.equals(type,"4")){
            guideTab = UIEditorPage.FILTER_EFFECT.index();
            if(currentTab!=guideTab){
                showMorePasterGuide(sp,root.getCurrentActiveTabView(UIEditorPage.FILTER_EFFECT.index()));
            }
        }
    }

    /**
     * The last tab tip dialog created; dismissTabTip and isGuideTabTipVisiable read it.
     */
    DynamicEditVideoTabTip tip;

    /**
     * Limits how often the tip shows per day. The first call stores the current time. Once
     * 24*60*60*1000 = 86,400,000 ms have passed, the stored time is renewed and the shown count is
     * reset to 0. For example, a stored time that is 90,000,000 ms old resets the count, so the
     * tip can show again.
     */
    public void showMorePasterGuide(SharedPreferences sp, final View v) {
        long time = sp.getLong("com.duanqu.qupai.editvideo_time", -1);
        SharedPreferences.Editor edit = sp.edit();
        long current = System.currentTimeMillis();
        if (time < 0) {
            edit.putLong("com.duanqu.qupai.editvideo_time", current);

        } else {
            long dalt = current - time;
            if (dalt >= 24 * 60 * 60 * 1000) {
                edit.putLong("com.duanqu.qupai.editvideo_time", current);
                int guide = sp.getInt("com.duanqu.qupai.editvideo_limit", 0);
                if (guide != 0) {
                    //已过一天,重置显示次数
                    edit.putInt("com.duanqu.qupai.editvideo_limit", 0);
                }
            }
        }
        edit.commit();
        // Read after the commit so that the reset above is seen. The tip shows while fewer than 3
        // have been shown in the current one-day window.
        final int first = sp.getInt("com.duanqu.qupai.editvideo_limit", 0);

        if (first < 3) {
            ViewUtil.setLocationOnScreen(v);
            // A screen y of 0 is taken to mean the tab view has not been positioned yet, so the
            // position is measured again and the tip is shown after 2 seconds.
            if (ViewUtil.getY() == 0) {
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The tip is skipped if the fragment is no longer resumed, if a tab change
                        // set cancelTabGuide, or if the target tab is now active. The cancel flag
                        // is cleared in every case.
                        if(root.isResumed()&&!cancelTabGuide) {
                            //跳转到其他tab时提示框不再显示
                            int currentTab = root.getCurrentActiveTab();
                            if(currentTab!=guideTab) {
                                ViewUtil.setLocationOnScreen(v);
                                createTipAndShow(sp,v,first);
                            }
                        }
                        cancelTabGuide=false;
                    }
                }, 2 * 1000);
            } else {
                createTipAndShow(sp, v, first);
            }
        }
    }

    /**
     * Passes the measured y, the tab index, the view height and the stored content to the dialog,
     * then increments and persists the count. For example, a count of 2 becomes 3, which blocks
     * further tips until the one-day window resets.
     */
    private void createTipAndShow(SharedPreferences sp,final View v, int first) {
        tip = DynamicEditVideoTabTip.newInstance(ViewUtil.getY(), guideTab, v.getHeight(), sp.getString("com.duanqu.qupai.editvideo_content", " "));
        tip.show(root.getFragmentManager(), "tip");
        SharedPreferences.Editor edit = sp.edit();
        first++;
        edit.putInt("com.duanqu.qupai.editvideo_limit", first);
        edit.commit();
    }

    /**
     * Dismisses the tab tip so that it does not stay on screen while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismissTabTip();
    }

}
