/*
 * Controls five overlay views found in a guide layout: the title, timeline, video, group and
 * category masks. The constructor hides all of them. showGuideMask makes each one visible, raises
 * it above its siblings and makes it consume touches. showGuideMaskTimeline does the same but
 * keeps the timeline mask hidden. hideGuideMask hides all five and removes their touch listeners.
 */
package com.duanqu.qupai.editor;

import android.view.MotionEvent;
import android.view.View;

import com.duanqu.qupai.recorder.R;

public class GuideDIYMaskMeditor {

    private View view;
    private final View mask_title; //标题栏遮罩
    private final View mask_timeline; //时间线
    private final View mask_video;
    private final View mask_group; //片段分组
    private final View mask_category;
    /**
     * The root must contain all five ids; findViewById returns null for a missing id, and the
     * setVisibility calls below would then throw NullPointerException.
     */
    public GuideDIYMaskMeditor(View root) {
        view = root;
        mask_title = root.findViewById(R.id.guide_title);
        mask_timeline = root.findViewById(R.id.guide_timeline);
        mask_video = root.findViewById(R.id.guide_video);
        mask_group = root.findViewById(R.id.guide_group);
        mask_category = root.findViewById(R.id.guide_category);

        mask_title.setVisibility(View.GONE);
        mask_timeline.setVisibility(View.GONE);
        mask_group.setVisibility(View.GONE);
        mask_video.setVisibility(View.GONE);
        mask_category.setVisibility(View.GONE);
    }

    /* 拦截遮罩上的触摸 */
    private final View.OnTouchListener listener = new View.OnTouchListener(){
        // Returning true marks every touch as handled, so nothing under a visible mask reacts. One
        // listener instance is shared by all five masks.
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            return true;   //事件不传递
        }
    };
    /**
     * The timeline mask stays hidden and gets no listener here, so the timeline area is the only
     * part left open to touches.
     */
    public void showGuideMaskTimeline(){
        mask_title.setVisibility(View.VISIBLE);
        // bringToFront moves the view to the top of its parent's child order, so it draws over its
        // siblings and receives touches first.
        mask_title.bringToFront();
        mask_title.setOnTouchListener(listener);

        //修改资源中心时间线的遮罩
        mask_timeline.setVisibility(View.GONE);

        mask_group.setVisibility(View.VISIBLE);
        mask_group.bringToFront();
        mask_group.setOnTouchListener(listener);
        mask_video.setVisibility(View.VISIBLE);
        mask_video.bringToFront();
        mask_video.setOnTouchListener(listener);
        mask_category.setVisibility(View.VISIBLE);
        mask_category.bringToFront();
        mask_category.setOnTouchListener(listener);

        // requestLayout is called on the root because bringToFront changed the child order.
        // hideGuideMask does not call it.
        view.requestLayout();
    }

    public void showGuideMask(){
        mask_title.setVisibility(View.VISIBLE);
        mask_title.bringToFront();
        mask_title.setOnTouchListener(listener);

        mask_timeline.setVisibility(View.VISIBLE);
        mask_timeline.bringToFront();
        mask_timeline.setOnTouchListener(listener);

        mask_group.setVisibility(View.VISIBLE);
        mask_group.bringToFront();
        mask_group.setOnTouchListener(listener);
        mask_video.setVisibility(View.VISIBLE);
        mask_video.bringToFront();
        mask_video.setOnTouchListener(listener);
        mask_category.setVisibility(View.VISIBLE);
        mask_category.bringToFront();
        mask_category.setOnTouchListener(listener);

        view.requestLayout();
    }
    /**
     * Removing the listeners means that a mask made visible again elsewhere will not silently
     * swallow touches.
     */
    public void hideGuideMask() {
        mask_title.setVisibility(View.GONE);
        mask_title.setOnTouchListener(null);
        mask_timeline.setVisibility(View.GONE);
        mask_timeline.setOnTouchListener(null);
        mask_group.setVisibility(View.GONE);
        mask_group.setOnTouchListener(null);
        mask_video.setVisibility(View.GONE);
        mask_video.setOnTouchListener(null);
        mask_category.setVisibility(View.GONE);
        mask_category.setOnTouchListener(null);
    }
}
