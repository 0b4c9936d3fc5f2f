/*
 * Turns editor UI clicks, double taps and keyed track calls into named analytics events through
 * the inherited sendEvent. It also forwards some clicks, all touches and the resume and pause
 * callbacks to an EditorTutorial that runs the in-editor guide. The tutorial is built once in the
 * constructor from the fragment and the app's private "AppGlobalSetting" shared preferences. The
 * guide queries here (guide tab, tip visibility, in-guide state) all read that same tutorial
 * instance.
 */
package com.duanqu.qupai.editor;

import android.app.Fragment;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.bean.DIYOverlayCategory;
import com.duanqu.qupai.dagger.PerFragment;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.tracking.Tracker;

import java.util.Map;

import javax.inject.Inject;

/**
 * Scoped per fragment, so every caller inside one editor fragment shares this tracker and
 * therefore one tutorial state.
 */
@PerFragment
class EditorTracker extends Tracker {
    private Fragment root;
    private final Context context;

    /**
     * Every guide-related method of this class delegates to this object.
     */
    EditorTutorial tutorial;

    @Inject
    public EditorTracker(Fragment root, Tracker parent) {
        this.root = root;
        // The fragment must already be attached when this runs, because getActivity() returns null
        // before attachment and the preferences lookup below would then throw.
        this.context = root.getActivity();
        tutorial = new EditorTutorial(root,context.getSharedPreferences("AppGlobalSetting",Context.MODE_PRIVATE));
    }
    @Override
    public void onClick(View view, Object arg) {

        int i = view.getId();
        if(i==R.id.preview){//点击预览（播放）进行正式编辑
            sendEvent("gif_preview",context);
            // advance the editor tutorial
            tutorial.sendEvent(4);
        }else if(i==R.id.category_more){//更多分类
            sendEvent("gif_more_button",context);
        }else if(i==R.id.category_item){
            DIYOverlayCategory category = (DIYOverlayCategory) arg;
            // Only the category with id 1 is logged; a null or any other category sends nothing.
            if(category!=null&&category.id==1)
                sendEvent("gif_common_classify",context);
        }else if(i==R.id.asset_item_more){
            AssetRepository.Kind kind = (AssetRepository.Kind) arg;
            // arg must be non-null here, since switching on a null enum throws
            // NullPointerException. Kinds other than SOUND and MV log nothing.
            switch (kind){
                case SOUND:
                    sendEvent("music_more",context);
                    break;
                case MV:
                    sendEvent("mv_more",context);
                    break;
            }
        }else if(i==R.id.change_diy_group){
            DIYOverlayCategory category = (DIYOverlayCategory) arg;
            // isLocal equal to 0 picks the first event name, and any other value picks the second.
            // A null category would throw on this field access.
            if(category.isLocal==0)
                sendEvent("gif_completedownload_button",context);
            else
                sendEvent("gif_completeGoaheaddownload_button",context);
        }else if(i==R.id.asset_item_overlay){
            sendEvent("gif_time_insert",context);
        }else if(i==R.id.btn_edit_overlay_cancel){
            sendEvent("gif_delete",context);
        }else if(i==R.id.btn_edit_overlay_text){
            sendEvent("gif_edit_clickbtn",context);//点击修改
        }else if(i==R.id.btn_edit_overlay_mirror){
            sendEvent("gif_turn_button",context);//点击翻转
        } else if( i == R.id.tab_effect_caption){
            tutorial.dismissTip();
        } else if( i == R.id.tab_effect_diy_animation){
            tutorial.sendEvent(2);
        } else if( i == R.id.tab_effect_filter){
            tutorial.dismissTip();
        } else if( i == R.id.tab_effect_audio_mix){
            tutorial.dismissTip();
        } else if( i == R.id.tab_effect_mv){
            tutorial.dismissTip();
        }
    }

    @Override
    public void onDoubleTap(View view) {
        int i = view.getId();
        if(i==R.id.edit_overlay){
            sendEvent("gif_edit_doubleclick",context);
        }
    }

    public void setCancelTabGuide() {
        tutorial.setCancelTabGuide();
    }

    /**
     * Hands the inflated view and the overlay mediator to the tutorial so it can attach its guide
     * to them.
     */
    void onCreateView(View root,DIYOverlayMediator mediator){
        tutorial.onCreateView(root,mediator);
    }

    public boolean isInGuide() {
        return tutorial.isInGuide();
    }

    /**
     * Lets overlay code report an add (code 9) or a confirm (code 7, below) to the tutorial
     * without touching it directly.
     */
    public void sendEventForAddOverlay() {
        tutorial.sendEvent(9);
    }

    public void sendEventForComfirmOverlay() {
        tutorial.sendEvent(7);
    }

    /**
     * Every raw touch event goes to the tutorial; nothing is logged to analytics here.
     */
    public void trackTouch(MotionEvent event) {
        tutorial.onTouch(event);
    }

    @Override
    public void track(int key, Map<String, String> map) {
        if(key== R.id.qupai_event_gif_change){
            sendEvent("gif_change",context);
        }else if(key==R.id.qupai_event_gif_time_length){
            sendEvent("gif_time_length",context);
        }else if(key==R.id.qupai_event_gif_time_map){
            sendEvent("gif_time_map",context);
        }else if(key==R.id.qupai_event_gif_completedownload_no){
            sendEvent("gif_completedownload_no",context);
        }else if(key==R.id.qupai_event_gif_completedownload_now){
            sendEvent("gif_completedownload_now",context);
        }else if(key==R.id.qupai_event_gif_completedownload_close){
            sendEvent("gif_completedownload_close",context);
        }else if(key==R.id.qupai_event_gif_move){
            sendEvent("gif_move",context);
        }else if(key==R.id.qupai_event_gif_rotate){
            sendEvent("gif_rotate",context);
        }else if(key==R.id.qupai_event_download_special_font){
            sendEvent("AppointTypeface_yes",context);
        }else if(key==R.id.qupai_event_cancel_special_font){
            sendEvent("AppointTypeface_no",context);
        }else if(key==R.id.qupai_event_unlock_paster){
            sendEvent("gif_Class_Unlockbutton",context);
        }else if(key==R.id.qupai_event_unlock_immediately){
            sendEvent("gif_ClassUnlock_Immediately",context);
        }else if(key==R.id.qupai_event_unlock_temporarily){
            sendEvent("gif_ClassUnlock_Temporarily",context);
        }else if(key==R.id.qupai_event_unlock_immediately_font){
            sendEvent("gif_fontUnlock_Immediately",context);
        }else if(key==R.id.qupai_event_unlock_temporarily_font){
            sendEvent("gif_fontUnlock_Temporarily",context);
        }else if(key==R.id.qupai_event_unlock_immediately_font_keyboard){
            sendEvent("gif_KeyboardfontUnlock_Immediately",context);
        }else if(key==R.id.qupai_event_unlock_temporarily_font_keyboard){
            sendEvent("gif_KeyboardfontUnlock_Temporarily",context);
        }else if(key==R.id.qupai_event_use_filter){
            sendEvent("filter_use",context);
        }else if(key==R.id.qupai_event_edit_next){
            sendEvent("edit_next",context);
        }else if(key==R.id.qupai_event_edit_save){
            sendEvent("edit_save",context);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The base tracker resumes before the tutorial.
        tutorial.onResume();

    }
    public int getGuideTab() {
        return tutorial.getGuideTab();
    }

    public void dismissTabTip() {
        tutorial.dismissTabTip();
    }

    public boolean isGuideTabTipVisiable() {
        return tutorial.isGuideTabTipVisiable();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The tab tip is dismissed before the tutorial pauses, so no tab tip is left showing while
        // the fragment is paused.
        dismissTabTip();
        tutorial.onPause();
    }
}
