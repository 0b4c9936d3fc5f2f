/*
 * Keeps the strip and TimelineData in step in both directions. A tap on the strip or a drag of the
 * marker turns raw x into a time and pushes it to the data with setProgress. Data events come back
 * through _DataListener and move the marker, show or hide it, or add and remove edit bars.
 * onCreateView must run first, because it binds the views and registers the listeners. The time/x
 * conversions depend on mDuration, which onChange sets. Until then, setProgress computes x from
 * 0f/0, which gives NaN and becomes 0 when cast to int.
 */
package com.duanqu.qupai.editor;

import android.animation.ObjectAnimator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.widget.BackgroundMaskView;
import com.duanqu.qupai.widget.EditBarMaskView;
import com.duanqu.qupai.widget.astickyheader.ui.SquareImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Timeline strip of 8 thumbnails with a draggable progress marker; x positions map linearly to
 * time over screenWidth (the strip width is taken as the screen width). It shows the TimelineData:
 * the cursor, and one DynamicEditBar for each EditBarData added to it.
 */
public class TimelineBar implements ProjectClient.OnChangeListener {
    private LinearLayout timeline;
    private View progress;
    private View root;
    private BackgroundMaskView maskback;
    private EditBarMaskView mask;
    private long mDuration;
    private boolean editbarGuide;

    /**
     * True while the marker is held, so taps on the strip during a drag are ignored.
     */
    private boolean isProgressDown;

    private final Tracker _Tracker;
    private final TimelineData _Data;
    /**
     * One bar per added EditBarData, searched by data identity on removal.
     */
    private final ArrayList<DynamicEditBar> _Bars = new ArrayList<>();

    public TimelineBar(TimelineData data, Tracker tracker) {
        _Data = data;
        _Tracker = tracker;
    }

    public void onCreateView(View parent) {
        root = parent.findViewById(R.id.timeline_layout);
        timeline = (LinearLayout) root.findViewById(R.id.timeline);
        screenWidth = root.getContext().getResources().getDisplayMetrics().widthPixels;
        progress = root.findViewById(R.id.progress);
        mask = (EditBarMaskView) root.findViewById(R.id.mask);
        maskback = (BackgroundMaskView) root.findViewById(R.id.mask_back);
        mask.setmHeight(100);
        // Only ACTION_DOWN acts, and returning false leaves the event unconsumed. Time is rawX ×
        // duration / screen width. Example: x 540 on a 1080 px screen with 10000 ms gives 5000 ms.
        // The marker x is offset by the start padding, the same offset setProgress uses.
        timeline.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN && !isProgressDown) {
                    _Tracker.track(R.id.qupai_event_gif_time_map);
                    float x = event.getRawX();
                    progress.setVisibility(View.VISIBLE);
                    ObjectAnimator animation = ObjectAnimator.ofFloat(progress, "x", new float[]{
                            progress.getX(), x-root.getResources().getDimensionPixelSize(R.dimen.qupai_editbar_start_padding)});
                    // A zero-duration animator moves the marker at once.
                    animation.setDuration(0);
                    animation.start();
                    Log.d("TEXTANIMATION", "timeline ："+x);
                    _Data.setProgress((long) ((x*mDuration)/getWidth()));
                    
                    
                }
                return false;
            }
        });
        progress.setOnTouchListener(dragListener);
        setProgress(0);
        _Data.addPropertyChangeListener(TimelineData.EVENT_TIMELINE_SET_CURSOR_PROGRESS, _DataListener);
        _Data.addPropertyChangeListener(TimelineData.EVENT_TIMELINE_SET_CURSOR_VISIBLE, _DataListener);
        _Data.addPropertyChangeListener(TimelineData.EVENT_TIMELINE_SET_ENABLE, _DataListener);
        _Data.addPropertyChangeListener(TimelineData.EVENT_TIMELINE_ON_EDITING, _DataListener);
        _Data.addPropertyChangeListener(TimelineData.EVENT_TIMELINE_ADD_EDIT_ITEM, _DataListener);
        _Data.addPropertyChangeListener(TimelineData.EVENT_TIMELINE_REMOVE_EDIT_ITEM, _DataListener);
    }

    private final PropertyChangeListener _DataListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // The new value is cast according to the event name, so a mismatched type throws
            // ClassCastException. Removal matches the first bar whose data is the same object.
            final Object value = evt.getNewValue();
            switch (evt.getPropertyName()) {
            case TimelineData.EVENT_TIMELINE_SET_CURSOR_PROGRESS:
                setProgress((Long) value);
                break;
            case TimelineData.EVENT_TIMELINE_SET_CURSOR_VISIBLE:
                setProgressVisible((Boolean) value);
                break;
            case TimelineData.EVENT_TIMELINE_SET_ENABLE:
                setEnabled((Boolean) value, 0);
                break;
            case TimelineData.EVENT_TIMELINE_ON_EDITING:
                checkedChangeVisable((Boolean) value);
                break;
            case TimelineData.EVENT_TIMELINE_ADD_EDIT_ITEM:
                newEditbar((EditBarData) value);
                break;
            case TimelineData.EVENT_TIMELINE_REMOVE_EDIT_ITEM:
                for (DynamicEditBar bar : _Bars) {
                    if (bar.getData() == value) {
                        removeEditbar(bar);
                        break;
                    }
                }
                break;
            }
        }
    };

    public void setEditbarGuide(boolean isEditbarGuide) {
        this.editbarGuide = isEditbarGuide;
    }

    public boolean isEditbarGuide() {
        return editbarGuide;
    }

    public interface GuideTimeline {
        public void guideStart();

        public void guideCompleted();
    }

    public interface InitAnimationDuration {
        public void initAnimationDuration(long start, long end);
    }

    public void showGuideTimeline() {
        root.bringToFront();
        root.requestLayout();
    }

    /**
     * @return the root
     */
    public View getView() {
        return root;
    }

    /**
     * Keeps the last raw x between events. Returning true consumes the gesture, so this listener
     * goes on to receive MOVE and UP.
     */
    private final View.OnTouchListener dragListener = new View.OnTouchListener() {
        float mLastTouchX;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchX = event.getRawX();
                float x1 = v.getX();
                float x2 = x1 + v.getWidth();
                Log.d("MOVE", "down : " + mLastTouchX + " : " + x2);
                isProgressDown = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves the marker by the finger's change in x, clamped to [-padding, width -
                // marker width + padding]. Example: padding 10, width 1080, marker 20 allows -10
                // to 1070.
                float distancex = (mLastTouchX - event.getRawX());
                float nextx = v.getX() - distancex;
                int padding = root.getResources()
                        .getDimensionPixelSize(R.dimen.qupai_editbar_start_padding);
                if (nextx < -padding) {
                    nextx = -padding;
                } else if (nextx > getWidth() - v.getWidth() + padding) {
                    nextx = getWidth() - v.getWidth() + padding;
                }
                Log.d("MOVE", "move : " + nextx);
                ObjectAnimator animation = ObjectAnimator.ofFloat(v, "x", new float[]{v.getX(),nextx});
                animation.setDuration(0);
                animation.start();
                Log.d("TEXTANIMATION", "drag ："+nextx);
                 float rx = event.getRawX();
                 // Progress comes from the finger's raw x, not from the clamped marker position.
                 _Data.setProgress((long) ((rx*mDuration)/getWidth()));
                mLastTouchX = event.getRawX();
                break;
            case MotionEvent.ACTION_UP:
                isProgressDown = false;
                break;
            }
            Log.d("PROGRESS", "action : " + event.getAction() + " last touch : " + mLastTouchX);
            return true;
        }
    };
    private int screenWidth;

    @Override
    public void onChange(ProjectClient client, int bits) {
        // Acts only on a full change (all bits set) when a project exists; the duration is
        // converted from nanoseconds to milliseconds.
        if (bits == Integer.MAX_VALUE && client.hasProject()) {
            Log.d("TIMEEDIT", "client onChange : init images");
            long s1 = System.currentTimeMillis();
            mDuration = TimeUnit.NANOSECONDS.toMillis(client.getProject().getDurationNano());

            // The path is a format pattern filled with the indices 1 to 8, one per thumbnail.
            String path = client.getPreviewThumbnailPath();
            // When the strip already has children, the first eight are reused as ImageViews;
            // otherwise eight equal-weight squares are created.
            if (timeline.getChildCount() > 0) {
                for (int i = 1; i < 9; i++) {
                    String imagepath = String.format(path, i);
                    Log.d("TIMELINE", imagepath);
                    ImageView childAt = (ImageView) timeline.getChildAt(i - 1);
                    childAt.setBackgroundResource(android.R.color.black);
                    childAt.setScaleType(ImageView.ScaleType.FIT_XY);
                    ImageLoader.getInstance().displayImage("file://"+imagepath,
                            childAt);
                }
            } else {
                timeline.removeAllViews();
                for (int i = 1; i < 9; i++) {
                    String imagepath = String.format(path, i);
                    Log.d("TIMELINE", imagepath);
                    SquareImageView square = new SquareImageView(root.getContext());
                    square.setBackgroundResource(android.R.color.black);
                    square.setScaleType(ImageView.ScaleType.FIT_XY);
                    ImageLoader.getInstance().displayImage("file://"+imagepath, square);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                    timeline.addView(square, params);
                }
            }
            Log.d("TIMEEDIT", "client onChange cost : " + (System.currentTimeMillis() - s1));
        }
    }

    public long getDuration() {
        return mDuration;
    }

    /**
     * Strip width in x/time math is the screen width captured in onCreateView.
     */
    public int getWidth() {
        return screenWidth;
    }
    
    public void setProgressVisible(boolean visiable){
        progress.setVisibility(visiable?View.VISIBLE:View.GONE);
    }

    /**
     * Editing on shows the edit mask, the background mask and the marker; editing off hides all
     * three.
     */
    public void checkedChangeVisable(boolean isChecked) {
        if (isChecked) {
            
            mask.setVisibility(View.VISIBLE);
            start();
        } else {
            mask.setVisibility(View.GONE);
            stop();
        }
    }

    public void start() {
        maskback.setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
    }

    public void stop() {
        progress.setVisibility(View.GONE);
        maskback.setVisibility(View.GONE);
    }

    public void setEnabled(boolean enabled, int position) {
        // position is only logged.
        timeline.setEnabled(enabled);
        Log.d("TIMELINEBAR", "enabled : " + enabled + " position : " + position);
    }

    public void setProgress(long position) {
        // Inverse of the touch mapping. Example: 2500 ms of 10000 on 1080 px gives x 270, then
        // shifted left by the padding.
        int nextx = (int) ((float)getWidth()*position/mDuration);
        int padding = root.getResources()
                .getDimensionPixelSize(R.dimen.qupai_editbar_start_padding);
        ObjectAnimator animation = ObjectAnimator.ofFloat(progress, "x", new float[]{progress.getX(),nextx-padding});
        animation.setDuration(0);
        animation.start();
    }
    
    public long getProgress(){
        int padding = root.getResources()
                .getDimensionPixelSize(R.dimen.qupai_editbar_start_padding);
        Log.d("VISIABLE", "x ："+progress.getX()+" position : "+(progress.getX())*mDuration/getWidth());
        // Adds the padding back before mapping x to time and rounds up. Example: x 260, padding
        // 10, 1080 px, 10000 ms gives 2500.
        return (long) Math.ceil((progress.getX()+padding)*mDuration/getWidth());
    }

    /**
     * A bar added while its data is in edit mode (a new overlay) starts editing; the data's
     * events then drive it.
     */
    public DynamicEditBar newEditbar(EditBarData data) {
        // The bar gets the shared masks and a copy of the current mDuration, so a bar created
        // before onChange gets 0.
        DynamicEditBar editbar = new DynamicEditBar(root.getContext(), mask, maskback, mDuration, _Tracker);
        ((FrameLayout) root).addView(editbar.getEditView());
        editbar.setData(data);
        if (data.isStartOrEndEditing())
            editbar.editStart();
        else
            editbar.editCompleted();
        _Bars.add(editbar);
        return editbar;
    }

    public void removeEditbar(DynamicEditBar editbar) {
        ((FrameLayout) root).removeView(editbar.getEditView());
        // The mask rectangle is keyed by the edit view's hashCode. clearListener detaches the bar
        // before it leaves _Bars.
        mask.removeRect(editbar.getEditView().hashCode());
        maskback.editCompleted();
        editbar.clearListener();
        _Bars.remove(editbar);
    }
    
    public interface CompletedEditBarDelay{
        public void completedEditBar();
    }



}
