/*
 * Implements a draggable, stretchable bar that marks a time range on an editing timeline, where x
 * position and width in pixels map linearly to time across mDuration, using the width of the
 * slider's root view. setData converts the range data to pixel widths and places the bar.
 * editStart shows the handles, attaches both touch listeners, hides this bar's segment in the
 * shared mask view (keyed by root.hashCode()) and shows the background mask. editCompleted undoes
 * this and hands the bar's pixel span to the mask view. While editing, each move seeks the preview
 * to an edge of the bar and reports the new start and end times to the listeners.
 */
package com.duanqu.qupai.editor;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.utils.FontUtil;
import com.duanqu.qupai.widget.BackgroundMaskView;
import com.duanqu.qupai.widget.EditBarMaskView;

public class DynamicEditBar {
    private View root;
    private FrameLayout edit;
    private View start;
    private View end;
    private final Tracker _Tracker;
    /**
     * True only between editStart and editCompleted; it starts false, so isEditCompleted reports
     * true before any editing begins.
     */
    private boolean editable;
    private EditBarData data;
    private View progress;
    /**
     * Pixel limits derived from data.minTime and data.maxTime in setData; a zero maxWidth lets the
     * end handle stretch up to the root view width, and a zero minWidth falls back to the
     * rounded-up default width.
     */
    private float minWidth;
    private float maxWidth;
    private EditBarMaskView maskView;
    private BackgroundMaskView maskbackView;
    private float defaultWidth;
    /**
     * Total timeline duration represented by the full root view width; every conversion between
     * time and pixels multiplies or divides by it.
     */
    private long mDuration;
    private TimelineBar.SeekToNextPosition seekListener;
    private TimelineBar.CompletedEditBarDelay completedListener;
    private TimelineBar.InitAnimationDuration animationDurationListener;
    private TimelineBar.GuideTimeline guideListwener;

    public DynamicEditBar(Context context, EditBarMaskView mask, BackgroundMaskView maskback, View progress,
                          long duration, TimelineBar.InitAnimationDuration listener, final Tracker tracker) {
        root = FontUtil.applyFontByInflate(context, R.layout.qupai_editor_timeline_slider, null, false);
        edit = (FrameLayout) root.findViewById(R.id.edit_dynamic);
        start = root.findViewById(R.id.start);
        end = root.findViewById(R.id.end);
        this._Tracker = tracker;
        this.progress = progress;
        this.maskView = mask;
        this.maskbackView = maskback;
        this.mDuration = duration;
        this.animationDurationListener = listener;
    }


    /**
     * Must run before editStart, which reads data.expand. The width is rounded up so a fractional
     * default never shrinks the range, and the drag listener only reserves the end handle's width
     * when expand has enabled it.
     */
    public void setData(EditBarData data) {
        this.data = data;
        defaultWidth = computeViewWidth(data.duration);
        minWidth = computeViewWidth(data.minTime);
        maxWidth = computeViewWidth(data.maxTime);
        Log.d("TIMEEDIT", "newEditbar max : " + maxWidth + " min : " + minWidth +
                " default : " + defaultWidth);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) edit.getLayoutParams();
        lp.width = (int) Math.ceil(defaultWidth);
        edit.setX(data.position);
        end.setEnabled(data.expand);
    }

    public boolean isEditCompleted() {
        return !editable;
    }

    public EditBarData getData() {
        return this.data;
    }

    public void setVisibility(int visibility) {
        this.root.setVisibility(visibility);
    }

    public void setGuideListwener(TimelineBar.GuideTimeline guideListwener) {
        this.guideListwener = guideListwener;
    }

    public void setSeekListener(TimelineBar.SeekToNextPosition seekListener) {
        this.seekListener = seekListener;
    }

    public void setCompletedListener(TimelineBar.CompletedEditBarDelay listener) {
        completedListener = listener;
    }

    /**
     * Leaves edit mode: hides the handles and the slider, detaches both touch listeners so the bar
     * can no longer move, and passes the bar's left and right pixel edges to the mask view under
     * this bar's hash key.
     */
    public void editCompleted() {
        editable = false;
        start.setVisibility(View.GONE);
        end.setVisibility(View.GONE);
        edit.setOnTouchListener(null);
        end.setOnTouchListener(null);
        root.setVisibility(View.GONE);
        int left = (int) edit.getX();
        int right = (int) (edit.getX() + edit.getLayoutParams().width);
        //设置mask的范围
        int length[] = {left, right};
        maskView.getVisibility();
        maskView.visiable(root.hashCode(), length);
        maskbackView.setVisibility(View.GONE);
        maskbackView.editCompleted();
        progress.setVisibility(View.VISIBLE);
        //重置progress的位置
        ObjectAnimator animation = ObjectAnimator.ofFloat(progress, "x", progress.getX(), edit.getX() -
                root.getResources().getDimensionPixelSize(R.dimen.qupai_editbar_start_padding));
        animation.setDuration(0);
        animation.start();
        seekToPosition(edit.getX());
    }

    /**
     * 重置预览播放的位置
     *
     * @param postion 对应的x位置
     */
    private void seekToPosition(float postion) {
        if (null != seekListener) {
            // Maps the x position to time and passes it divided by 1000; with mDuration 10000 and
            // a 1080 px root view, x = 540 gives 5000, so the listener receives 5.0.
            long time = computeTimeByWidth(postion);
            seekListener.seekToNextPosition(time / 1000f);
        }
    }

    /**
     * Enters edit mode, so setData must have been called first. The bar's segment is hidden from
     * the shared mask while the background mask tracks the bar's current span, and the progress
     * marker is hidden but still moved to the bar's left edge.
     */
    public void editStart() {
        editable = true;
        root.setVisibility(View.VISIBLE);
        edit.setVisibility(View.VISIBLE);
        start.setVisibility(View.VISIBLE);
        if (data.expand) {
            end.setVisibility(View.VISIBLE);
        } else {
            end.setVisibility(View.GONE);
        }
        edit.setOnTouchListener(dragListener);
        end.setOnTouchListener(strendListener);
        editable = true;
        maskView.hide(root.hashCode());
        //获得左右区间
        maskbackView.setVisibility(View.VISIBLE);
        maskbackView.editUpdate((int) edit.getX(), (int) (edit.getX() + edit.getLayoutParams().width));
        progress.setVisibility(View.GONE);
        //重置progress的位置
        ObjectAnimator animation = ObjectAnimator.ofFloat(progress, "x", progress.getX(), edit.getX() -
                root.getResources().getDimensionPixelSize(R.dimen.qupai_editbar_start_padding));
        animation.setDuration(0);
        animation.start();
        seekToPosition(edit.getX());
    }

    /**
     * 根据位置计算对应的时间
     *
     * @param position 需要计算的view的左位置
     * @return 对应的时间
     */
    private long computeTimeByWidth(float position) {
        int width = root.getRootView().getWidth();
        // The start time is truncated: position 541 with mDuration 10000 and width 1080 gives
        // 5009.26, stored as 5009.
        long start = (long) (position * mDuration / (width));
        return start;
    }

    public long getStartTime() {
        return computeTimeByWidth(edit.getX());
    }

    public long getEndTime() {
        int right = (int) (edit.getX() + edit.getLayoutParams().width);
        int width = root.getRootView().getWidth();
        // Unlike the start, the end time is rounded up: a right edge at 541 with the same numbers
        // gives ceil(5009.26) = 5010, so the end never falls short of the pixel edge.
        long end = (long) Math.ceil((float) right * mDuration / (float) width);
        return end;
    }

    private float computeViewWidth(float duration) {
        int width = root.getRootView().getWidth();
        // This is the inverse of the time mapping: a duration of 2000 with mDuration 10000 and a
        // 1080 px root view gives 216 px.
        return duration * width / mDuration;
    }

    public View getEditView() {
        return this.root;
    }

    /**
     * Input for setData: position is the bar's left x in pixels, while duration, minTime and
     * maxTime use the same time unit as mDuration; expand decides whether the end handle is shown
     * and usable.
     */
    public static class EditBarData {
        public float position;
        public boolean expand;
        public float duration;
        //当前实际增加的最小时间
        public float minTime;
        //当前可增加的最大时间
        public float maxTime;
    }

    /**
     * Moves the whole bar horizontally; the last raw x is kept per gesture, so each move applies
     * only the change since the previous event.
     */
    private final View.OnTouchListener dragListener = new View.OnTouchListener() {
        float mLastTouchX;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (null != guideListwener) {
                        guideListwener.guideStart();
                    }
                    mLastTouchX = event.getRawX();
                    float x = v.getX();
                    // A press at or right of the bar's right edge, less the end handle's width
                    // when that handle is enabled, returns false, so this listener declines that
                    // gesture.
                    float right = x + v.getWidth() - (end.isEnabled() ? end.getWidth() : 0);
                    Log.d("MOVE", "down : " + mLastTouchX + " : " + right);
                    if (mLastTouchX >= right) {
                        return false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A positive distance means the finger moved left. The new x is clamped to
                    // keep the whole bar inside the root view, so a 300 px bar in a 1080 px view
                    // is capped at x = 780, and x never goes below 0.
                    float distancex = mLastTouchX - event.getRawX();
                    Log.d("DISTANCE", "distance : " + distancex);
                    float nextx = v.getX() - distancex;
                    int rootWidth = root.getRootView().getWidth();
                    if (nextx + edit.getLayoutParams().width > rootWidth) {
                        nextx = rootWidth - edit.getLayoutParams().width;
                    }
                    //向左超过边界的检查
                    if (nextx < 0) nextx = 0;
                    Log.d("MOVE", "move : " + nextx);
                    ObjectAnimator animation = ObjectAnimator.ofFloat(v, "x", v.getX(), nextx);
                    animation.setDuration(0);
                    animation.start();
                    // After each move, the background mask, preview position, completion listener
                    // and time range listener are all updated; animationDurationListener is called
                    // without a null check, so the constructor must be given one.
                    maskbackView.editUpdate((int) nextx, (int) (nextx + edit.getLayoutParams().width));
                    mLastTouchX = event.getRawX();
                    seekToPosition(nextx);
                    if (null != completedListener) {
                        completedListener.completedEditBar();
                    }
                    animationDurationListener.initAnimationDuration(getStartTime(), getEndTime());
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (null != guideListwener) {
                        guideListwener.guideCompleted();
                    }
                    break;
            }
            return true;
        }
    };
    /**
     * Resizes the bar from its end handle: the bar's left edge stays fixed and only the layout
     * width changes.
     */
    private final View.OnTouchListener strendListener = new View.OnTouchListener() {
        float mLastTouchX;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (null != guideListwener) {
                        guideListwener.guideStart();
                    }
                    mLastTouchX = event.getRawX();
                    Log.d("MOVE", "end down : " + mLastTouchX);
                    break;
                case MotionEvent.ACTION_MOVE:
                    _Tracker.track(R.id.qupai_event_gif_time_length);
                    // Dragging right makes the distance negative, which widens the bar by the same
                    // number of pixels.
                    float distancex = mLastTouchX - event.getRawX();
                    int right = edit.getRight();
                    right = (int) (right - distancex);
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) edit.getLayoutParams();
                    int width = (int) (lp.width - distancex);

                    // The upper bound is maxWidth when set, otherwise the root view width; the
                    // lower bound is applied afterwards, so it wins if the two conflict.
                    if (maxWidth != 0) {
                        if (width >= maxWidth) width = (int) maxWidth;
                    } else {
                        if (width >= v.getRootView().getWidth()) width = v.getRootView().getWidth();
                    }

                    int min = (int) (minWidth == 0 ? (int) Math.ceil(defaultWidth) : minWidth);
                    if (width <= min) width = min;
                    // When the bar is narrower than the padding dimension, both side handles are
                    // resized to half of what remains after subtracting the second padding
                    // dimension, so they still fit inside the bar.
                    if (width < root.getResources().getDimensionPixelSize(R.dimen.qupai_editbar_padding)) {
                        int wSide = (width - root.getResources().getDimensionPixelSize(R.dimen.qupai_editbar_padding_1)) / 2;
                        start.getLayoutParams().width = wSide;
                        end.getLayoutParams().width = wSide;
                    }

                    lp.width = width;
                    Log.d("MOVE", "width : " + lp.width);
                    // A new layout pass is requested because the new width has only been written
                    // into the layout params.
                    v.requestLayout();
                    maskbackView.editUpdate((int) edit.getX(), (int) (edit.getX() + edit.getLayoutParams().width));
                    mLastTouchX = event.getRawX();
                    // Stretching seeks to the right edge, so the preview shows the frame where the
                    // range now ends.
                    seekToPosition(edit.getX() + edit.getLayoutParams().width);
                    if (null != completedListener) {
                        completedListener.completedEditBar();
                    }
                    long start = getStartTime();
                    long end = getEndTime();
                    animationDurationListener.initAnimationDuration(start, end);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (null != guideListwener) {
                        guideListwener.guideCompleted();
                    }
                    break;
            }
            return true;
        }
    };
}
