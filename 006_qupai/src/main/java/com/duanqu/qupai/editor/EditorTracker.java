/*
 * Sends usage events for clicks, double taps and id-keyed editor events, and runs a first-use
 * guide for the DIY overlay (gif) feature. The guide starts at the timeline step, moves to the
 * preview step, and ends by writing false to "first_dyn" in the "AppGlobalSetting" preferences so
 * it is not shown again. onCreateView must run before any guide method, because it sets the mask
 * and the mediator those methods use. On resume it may also show a tab tip that points at an
 * editor page, read from a separate preferences file. That tip is limited to three showings per
 * 24-hour window.
 */
package com.duanqu.qupai.editor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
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

import javax.inject.Inject;

@PerFragment
class EditorTracker extends Tracker implements DynamicImageController.DIYOverlayGuide {

        private VideoEditFragment2 root;

        /**
         * The context is the fragment's activity at construction time, so the fragment must
         * already be attached; every preference read and layout inflation later goes through it.
         */
        @Inject
        public EditorTracker(VideoEditFragment2 fragment, Tracker tracker) {
            super(tracker);
            root = fragment;
            _Context = fragment.getActivity();
        }

        @Override
        public void onClick(View view, Object event) {
            // The meaning of event depends on the id: a DIYOverlayCategory for the category and
            // download ids, an AssetRepository.Kind for asset_item_more, and unused otherwise.
            int id = view.getId();
            // 点击屏幕
            if (id == R.id.preview) {
                sendEvent("gif_preview");
            }
            // gif 更多
            else if (id == R.id.category_more) {
                sendEvent("gif_more_button");
            }
            // gif 常用更多
            else if (id == R.id.category_item) {
                DIYOverlayCategory cat = (DIYOverlayCategory) event;
                // A null category sends nothing, and of the categories only id 1 (the common
                // group) is reported.
                if (cat == null) return;
                if (cat.categoryId == 1) {
                    sendEvent("gif_common_classify");
                }
            }
            // 音乐 / MV 更多
            else if (id == R.id.asset_item_more) {
                AssetRepository.Kind type = (AssetRepository.Kind) event;
                // Switching on a null enum throws NullPointerException, so a Kind is required
                // here; kinds other than SOUND and MV send nothing.
                switch (type) {
                    case SOUND:
                        sendEvent("music_more");
                        break;
                    case MV:
                        sendEvent("mv_more");
                        break;
                    default:
                        break;
                }
            }
            // 下载按钮
            else if (id == R.id.change_diy_group) {
                DIYOverlayCategory categoryInfo = (DIYOverlayCategory) event;
                // An isLocal of 0 reports the complete-download event; any other value reports the
                // go-ahead download event.
                if (categoryInfo.isLocal == 0) {
                    sendEvent("gif_completedownload_button");
                }else {
                    sendEvent("gif_completeGoaheaddownload_button");
                }
            }
            // 使用 gif
            else if (id == R.id.asset_item_overlay) {
                sendEvent("gif_time_insert");
            }
            // 删除 gif
            else if (id == R.id.btn_edit_overlay_cancel) {
                sendEvent("gif_delete");
            }
            // 编辑 gif 文字
            else if (id == R.id.btn_edit_overlay_text) {
                sendEvent("gif_edit_clickbtn");
            }
            // 镜像 gif
            else if (id == R.id.btn_edit_overlay_mirror) {
                sendEvent("gif_turn_button");
            }
        }

        @Override
        public void onDoubleTap(View view) {
            int id = view.getId();
            // gif 双击
            if (id == R.id.edit_overlay) {
                sendEvent("gif_edit_doubleclick");
            }
        }

        /**
         * Reports events that have no view, keyed by ids from R.id; an id that matches none of
         * these branches sends nothing.
         */
        public void track(int eventID, Object event) {
            // gif 进度条手势改变
            if (eventID == R.id.qupai_event_gif_change) {
                sendEvent("gif_change");
            }
            // gif 设置时间长度
            else if (eventID == R.id.qupai_event_gif_time_length) {
                sendEvent("gif_time_length");
            }
            // gif 设置位置
            else if (eventID == R.id.qupai_event_gif_time_map) {
                sendEvent("gif_time_map");
            }
            // gif 下载否
            else if (eventID == R.id.qupai_event_gif_completedownload_no) {
                sendEvent("gif_completedownload_no");
            }
            // gif 下载是
            else if (eventID == R.id.qupai_event_gif_completedownload_now) {
                sendEvent("gif_completedownload_now");
            }
            // gif 下载关闭
            else if (eventID == R.id.qupai_event_gif_completedownload_close) {
                sendEvent("gif_completedownload_close");
            }
            // 移动
            else if (eventID == R.id.qupai_event_gif_move) {
                sendEvent("gif_move");
            }
            // 旋转
            else if (eventID == R.id.qupai_event_gif_rotate) {
                sendEvent("gif_rotate");
            }
        }

        private DIYOverlayMediator _Mediator;
        private final Context _Context;

    void onCreateView(View root, DIYOverlayMediator mediator) {
        _Mediator = mediator;

        guideMask = new GuideDIYMaskMeditor(root);
        // The flag defaults to true, so on a first run the guide is pending until
        // trackPreviewClick or trackGuidePreviewStep clears it.
        isGuide = _Context.getSharedPreferences("AppGlobalSetting", Context.MODE_PRIVATE).getBoolean("first_dyn", true);
        if(isGuide)
        {
            // The "new" badge is shown only while both the guide flag and "first_dyn_new" are
            // still true; diyAniamtionNew stays null otherwise, which trackOverlayEditorActivate
            // relies on.
            boolean isShowNew = _Context.getSharedPreferences("AppGlobalSetting", Context.MODE_PRIVATE).getBoolean("first_dyn_new", true);
            if(isShowNew){
                diyAniamtionNew = root.findViewById(R.id.tab_effect_diy_animation_new);
                diyAniamtionNew.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * guideStep starts at 0, which matches neither constant, so trackTouch does nothing until a
     * start method sets a step.
     */
    private static final int GUIDE_TIMELINE = 1, GUIDE_PREVIEW = 2;

    /**
     * Index of the editor page the current tab tip points at; set in onResume and read back
     * through getGuideTab.
     */
    int guideTab;

        private View diyAniamtionNew;

    GuideDIYMaskMeditor guideMask;
    PopupWindow popup;
    boolean isGuide;

    int guideStep;
    DynamicEditVideoTabTip tip;
    /**
     * Set by setCancelTabGuide to stop a pending delayed tab tip; the delayed runnable always
     * clears it after running.
     */
    private boolean cancelTabGuide;

    void trackBackClick() {
        if (isGuide) {
            guideMask.hideGuideMask();
        }
    }

    @Override
    public void dismissTip() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    /**
     * 时间轴完成设置引导
     */
    void trackGuideTimelineStep() {
        dismissTip();
        guideMask.showGuideMask();
    }

    void createTip(View tip) {
        // Dismisses any previous popup first, so at most one balloon tip is held and shown at a
        // time.
        dismissTip();
        popup = new PopupWindow(tip, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * 点击预览引导遮罩
     */
    void trackPreviewClick() {
        guideMask.hideGuideMask();
        dismissTip();
        if (isGuide) {
            // commit writes synchronously, so the cleared flag is stored before the method returns
            // and the guide stays off on the next launch.
            _Context.getSharedPreferences("AppGlobalSetting", Context.MODE_PRIVATE)
                    .edit().putBoolean("first_dyn", false).commit();
            isGuide = false;
        }
    }

    @Override
    public void hideGuideMask() {
        guideMask.hideGuideMask();
    }

    public void trackGuidePreviewStep() {
        guideMask.hideGuideMask();
        dismissTip();
        if (isGuide) {
            _Context.getSharedPreferences("AppGlobalSetting", Context.MODE_PRIVATE)
                    .edit().putBoolean("first_dyn", false).commit();
            isGuide = false;
        }
    }


    @Override
    public boolean isGuideCompleted() {
        return isGuide;
    }

    @Override
    public void onEditBarCompleted() {
        // Only while the guide is pending, this restores the mask and moves on to the preview
        // step.
        if (isGuide) {
            dismissTip();
            guideMask.showGuideMask();
            startGuidePlay();
        }
    }

    /**
     * 添加 gif 后隐藏新标记
     */
    void trackOverlayEditorActivate() {
        // The badge view exists only if onCreateView showed it, so the "first_dyn_new" flag is
        // cleared only after the badge was visible.
        if (diyAniamtionNew != null) {
            diyAniamtionNew.setVisibility(View.GONE);
            _Context.getSharedPreferences("AppGlobalSetting", Context.MODE_PRIVATE)
                    .edit().putBoolean("first_dyn_new", false).commit();
        }
    }

    /**
     * 添加 gif 引导时间轴
     */
    @Override
    public void startGuideTimeLine() {
        guideMask.showGuideMaskTimeline();

        _Mediator.getTimelineBar().showGuideTimeline();
        _Mediator.preview.requestLayout();
        View tip = FontUtil.applyFontByInflate(_Context, R.layout.balloon_tip_qupai_diy_timeline_left,
                null);
        createTip(tip);
        // Setting the step to GUIDE_TIMELINE makes the next ACTION_DOWN in trackTouch end this
        // step and start the play step.
        guideStep = GUIDE_TIMELINE;
        Resources res = _Context.getResources();
        popup.showAsDropDown(_Mediator.getTimelineBar().getView(),
                res.getDimensionPixelSize(R.dimen.qupai_tip_padding_timeline_x),
                res.getDimensionPixelSize(R.dimen.qupai_tip_padding_timeline_y));
    }

    public void startGuidePlay() {
        // With no overlay being edited there is nothing to preview, so the guide mask is hidden
        // and guideStep is left as it was.
        if (_Mediator.currentEdit == null) {
            guideMask.hideGuideMask();
            return;
        }

        ViewUtil.bringToFront(_Mediator.preview);
        View tip = FontUtil.applyFontByInflate(_Context, R.layout.balloon_tip_qupai_diy_play, null);
        createTip(tip);
        guideStep = GUIDE_PREVIEW;
        Resources res = _Context.getResources();
        // showAsDropDown places the popup below the anchor's bottom edge, so a y offset of minus
        // (height + padding) lifts it above the preview; for a height of 600 and a padding of 20,
        // the offset is -620 and the tip's top sits 20 px above the preview's top.
        popup.showAsDropDown(_Mediator.preview, 0,
                -_Mediator.preview.getHeight()
                        - res.getDimensionPixelSize(R.dimen.qupai_tip_padding_preview_y));
    }

    /**
     * Only ACTION_DOWN advances the guide. In the timeline step the touch is ignored while the
     * timeline bar reports its edit-bar guide, and otherwise the flow moves to the play step. In
     * the preview step the touch finishes the guide.
     */
    public void trackTouch(MotionEvent motionEvent) {
        if (!isGuide) {
            return;
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (guideStep == GUIDE_TIMELINE) {
                if (_Mediator.getTimelineBar().isEditbarGuide()) {
                    return;
                }

                trackGuideTimelineStep();
                startGuidePlay();
            }

            else if(guideStep == GUIDE_PREVIEW){
                trackGuidePreviewStep();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty or missing content string means there is no tab tip to show.
        SharedPreferences sp = _Context.getSharedPreferences(
                VideoActivity.PREF_RES_TIPS_NAME, Context.MODE_PRIVATE);
        String tips = sp.getString("com.duanqu.qupai.editvideo_content", "");
        if (TextUtils.isEmpty(tips))
            return;

        String type = sp.getString("com.duanqu.qupai.editvideo_type", "");
        int currentTab = root.getCurrentActiveTab();
        // Types "1" to "4" select the audio-mix, MV, DIY-animation and filter pages. Any other
        // type leaves guideTab as it was and shows nothing. No tip is shown when the user is
        // already on the target page.
        if (TextUtils.equals(type, "1")) {
            guideTab = UIEditorPage.AUDIO_MIX.index();
            if (currentTab != guideTab) {
                showMorePasterGuide(sp,
                        root.getCurrentActiveTabView(UIEditorPage.AUDIO_MIX.index()));
            }
        } else if (TextUtils.equals(type, "2")) {
            guideTab = UIEditorPage.MV.index();
            if (currentTab != guideTab) {
                showMorePasterGuide(sp, root.getCurrentActiveTabView(UIEditorPage.MV.index()));
            }
        } else if (TextUtils.equals(type, "3")) {
            guideTab = UIEditorPage.DIY_ANIMATION.index();
            if (currentTab != guideTab) {
                showMorePasterGuide(sp,
                        root.getCurrentActiveTabView(UIEditorPage.DIY_ANIMATION.index()));
            }
        } else if (TextUtils.equals(type, "4")) {
            guideTab = UIEditorPage.FILTER_EFFECT.index();
            if (currentTab != guideTab) {
                showMorePasterGuide(sp,
                        root.getCurrentActiveTabView(UIEditorPage.FILTER_EFFECT.index()));
            }
        }
    }

    public int getGuideTab() {
        return guideTab;
    }

    public void dismissTabTip() {
        if (tip != null) {
            tip.dismiss();
        }
    }

    public boolean isGuideTabTipVisiable() {
        return tip != null && tip.isVisible();
    }

    /**
     * The window starts at the first call. Once 86,400,000 ms (24 h) have passed since the stored
     * time, the time is restarted and the count is reset to 0. The tip shows only while the count
     * is below 3, so counts 0, 1 and 2 show and a count of 3 blocks until the next reset.
     */
    public void showMorePasterGuide(final SharedPreferences sp, final View v) {
        // the shown-count resets once a day has passed; at most 3 tips are shown per period
        long time = sp.getLong("com.duanqu.qupai.editvideo_time", -1);
        SharedPreferences.Editor edit = sp.edit();
        long current = System.currentTimeMillis();
        if (time < 0) {
            edit.putLong("com.duanqu.qupai.editvideo_time", current);
        } else {
            long dalt = current - time;
            if (dalt >= 24 * 3600 * 1000) {
                edit.putLong("com.duanqu.qupai.editvideo_time", current);
                int guide = sp.getInt("com.duanqu.qupai.editvideo_limit", 0);
                if (guide != 0) {
                    edit.putInt("com.duanqu.qupai.editvideo_limit", 0);

                }
            }

        }
        edit.commit();
        // The count is read after commit so a reset made just above is taken into account.
        final int first = sp.getInt("com.duanqu.qupai.editvideo_limit", 0);
        if (first < 3) {
            ViewUtil.setLocationOnScreen(v);
            // A screen Y of 0 is treated as a tab view that is not placed yet. The method then
            // retries once after 2000 ms, re-measuring the view, and shows the tip only if the
            // fragment is still resumed, the tip was not cancelled and the user has not moved to
            // the target page.
            if (ViewUtil.getY() == 0) {
                v.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (root.isResumed() && !cancelTabGuide) {
                            int currentTab = root.getCurrentActiveTab();
                            if (currentTab != guideTab) {
                                ViewUtil.setLocationOnScreen(v);

                                createTipAndShow(sp, v, first);
                            }
                        }
                        cancelTabGuide = false;

                    }
                }, 2000L);
            } else {
                createTipAndShow(sp, v, first);
            }
        }
    }

    public void setCancelTabGuide() {
        cancelTabGuide = true;
    }

    private void createTipAndShow(SharedPreferences sp, final View v, int limit) {
        // The tip gets the measured screen Y, the target page, the tab view's height and the
        // content, falling back to " " if the content is gone. The stored count then goes up by
        // one; for example, a limit of 2 becomes 3, which blocks further tips in this window.
        tip = DynamicEditVideoTabTip.newInstance(ViewUtil.getY(), guideTab, v.getHeight(), sp.getString("com.duanqu.qupai.editvideo_content", " "));
        tip.show(root.getFragmentManager(), "tip");
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("com.duanqu.qupai.editvideo_limit", ++limit);
        edit.commit();
    }

    @Override
    public void onPause() {
        // Dismissing on pause keeps the tab tip dialog from staying up over a fragment that is no
        // longer in front.
        super.onPause();
        dismissTabTip();
    }

}
