/*
 * Drives one draggable time-range bar over a timeline whose full width is the screen width and
 * whose full length is mDuration, converting between pixel positions and times both ways. setData
 * sizes and places the bar from an EditBarData interval and registers four property listeners on
 * that data. The touch handlers write new start and width values into the data, and the listeners
 * move or resize the views, update the background mask, and write the derived start/end times and
 * a seek position back into the data. editStart and editCompleted switch between an editable
 * state, with handles and touch listeners, and a finished state in which the pixel range is handed
 * to the EditBarMaskView under the root view's hash code; clearListener removes what setData
 * registered.
 */
package com.duanqu.qupai.editor;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.utils.FontUtil;
import com.duanqu.qupai.widget.BackgroundMaskView;
import com.duanqu.qupai.widget.EditBarMaskView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class DynamicEditBar {

    private FrameLayout edit;
    private View root;
    private View end;
    private View start;

    /**
     * Pixel widths derived from the data's max, min and initial interval; a zero max or min makes
     * the end-handle listener fall back to other limits.
     */
    private float maxWidth;
    private float minWidth;
    private float defaultWidth;
    private boolean editable;

    private EditBarData data;
    private EditBarMaskView maskView;
    private BackgroundMaskView maskbackView;

    /**
     * Length of the whole timeline, in the same unit as the data's times; every pixel/time
     * conversion divides by it, so it must be non-zero.
     */
    private long mDuration;

    private final Tracker          _Tracker;

    public DynamicEditBar(Context context,

                          EditBarMaskView maskView,
                          BackgroundMaskView maskback,
                          long duration,
                          Tracker tracker) {

        // Inflated without a parent, so the caller has to add getEditView() to its own container;
        // the tag lets code holding only the view find this bar.
        root = FontUtil.applyFontByInflate(context, R.layout.qupai_editor_timeline_slider, null, false);
        edit = (FrameLayout) root.findViewById(R.id.edit_dynamic);
        start = root.findViewById(R.id.start);
        end = root.findViewById(R.id.end);
        this._Tracker =tracker;
        this.maskView = maskView;
        this.maskbackView = maskback;
        this.mDuration = duration;
        root.setTag(this);

    }

    /**
     * Example: on a 1080 px wide screen with mDuration 10000 and an interval of 2000..4500, the
     * bar starts at 216 px and its width is ceil(270) = 270 px.
     */
    public void setData(EditBarData data) {
        this.data = data;

        EditBarData.Interval interval = data.getInterval();
        this.defaultWidth = computeViewWidth(interval.end - interval.start);
        this.minWidth = computeViewWidth(data.getMinTime());
        this.maxWidth = computeViewWidth(data.getMaxTime());
        Log.d("TIMEEDIT", "newEditbar max : " + maxWidth + " min : " + minWidth + " default : " + defaultWidth);
        data.setStart(computeWidthByTime(interval.start));
        data.setWidth((int) Math.ceil(defaultWidth));
        data.setDuration(mDuration);
        // The end handle is enabled only for expandable data; the drag listener also reads this
        // flag to decide how much of the right edge to leave to the handle.
        this.end.setEnabled(data.isExpand());

        edit.setX(data.getStart());
        maskbackView.editUpdate((int)data.getStart(), (int) (data.getStart() + data.getWidth()));
        seekToPosition(data.getStart());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) edit.getLayoutParams();
        lp.width = data.getWidth();

        long start = getStartTime();
        long end = getEndTime();

        data.setStartAndEnd(start, end);

        data.setStartAndEnd(getStartTime(), getEndTime());

        // Registered after the initial values are written, so the setters above cannot reach these
        // listeners of this bar.
        data.addPropertyChangeListener("edit_visible", editVisibleListener);
        data.addPropertyChangeListener("edit_start", editStartOrEndListener);
        data.addPropertyChangeListener("edit_start_change", editStartChangeListener);
        data.addPropertyChangeListener("edit_width_change", editWidthChangeListener);
    }

    private final PropertyChangeListener editStartChangeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // The new start arrives as a boxed Float, so the event value must be a float for this
            // cast to succeed.
            float start = (float) event.getNewValue();

            edit.setX(start);
            maskbackView.editUpdate((int)(start), (int) (start + data.getWidth()));


            data.setStartAndEnd(getStartTime(), getEndTime());
            // A move reports the new left edge as the position.
            seekToPosition(start);
        }
    };

    private final PropertyChangeListener editWidthChangeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            int width = (int) event.getNewValue();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) edit.getLayoutParams();
            lp.width = width;
            // requestLayout on a child travels up to the parents, so the new width of edit is
            // applied on the next layout pass.
            end.requestLayout();

            maskbackView.editUpdate((int)(data.getStart()), (int) (data.getStart() + width));
            long start = getStartTime();
            long end = getEndTime();

            data.setStartAndEnd(start, end);
            // A resize reports the right edge as the position, since that is the edge being
            // dragged.
            seekToPosition(data.getStart() + width);
        }
    };

    private final PropertyChangeListener editStartOrEndListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // true means editing begins, false means it ends.
            boolean startOrEnd = (boolean) event.getNewValue();
            if(startOrEnd){
                editStart();
            }else {
                editCompleted();
            }
        }
    };

    private final PropertyChangeListener editVisibleListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            boolean visible = (boolean) event.getNewValue();
            setVisibility(visible);
        }
    };

    public boolean isEditCompleted(){
        return !editable;
    }

    public EditBarData getData(){
        return this.data;
    }

    public void setVisibility(boolean visibility) {
        root.setVisibility(visibility? View.VISIBLE : View.GONE);
    }

    public void editCompleted() {

        // Leaving edit mode hides the handles and the bar, drops both touch listeners, and hands
        // the pixel range to maskView so the finished range stays marked.
        editable = false;
        start.setVisibility(View.GONE);
        end.setVisibility(View.GONE);
        edit.setVisibility(View.GONE);
        edit.setOnTouchListener(null);
        end.setOnTouchListener(null);
        setVisibility(false);

        final int left=(int) data.getStart();
        final int rignt=(int) (data.getStart() + data.getWidth());

        final int[] length = new int[]{left, rignt};
        boolean visiable = (maskView.getVisibility() == View.GONE);
        // root.hashCode() is this bar's key in maskView; editStart hides the mark under the same
        // key.
        maskView.visiable(root.hashCode(),length);

        maskbackView.setVisibility(View.GONE);
        maskbackView.editCompleted();

        data.setStartAndEnd(getStartTime(), getEndTime());
    }


    public void  editStart() {
        editable = true;
        setVisibility(true);
        edit.setVisibility(View.VISIBLE);
        start.setVisibility(View.VISIBLE);
        if (data.isExpand()) {
            end.setVisibility(View.VISIBLE);
        } else {
            end.setVisibility(View.GONE);
        }
        // Touch handling is attached only while editing; editCompleted sets both listeners back to
        // null.
        edit.setOnTouchListener(dragListener);
        end.setOnTouchListener(strendListener);
        editable = true;

        maskView.hide(root.hashCode());
        maskbackView.setVisibility(View.VISIBLE);
        maskbackView.editUpdate((int)(data.getStart()), (int) (data.getStart() + data.getWidth()));

        data.setStartAndEnd(getStartTime(), getEndTime());
    }

    /**
     * Time to pixels across the screen width, e.g. 2000 of 10000 on a 1080 px screen gives 216 px;
     * computeViewWidth uses the same formula.
     */
    private float computeWidthByTime(float time){

        DisplayMetrics dm = root.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        return time * width / mDuration;
    }

    private void seekToPosition(float position){

        data.setPosition(computeTimeByWidth(position));
    }

    /**
     * Pixels to time, truncated toward zero: 216 px on a 1080 px screen with mDuration 10000 gives
     * 2000.
     */
    private long computeTimeByWidth(float position){
        DisplayMetrics dm = root.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        return (long) (position * mDuration / width);
    }

    public long getStartTime() {
        long start =  computeTimeByWidth(data.getStart());
        return start;
    }

    public long getEndTime() {
        int right = (int) (data.getStart() + data.getWidth());
        DisplayMetrics dm = root.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        // The end is rounded up instead of truncated, so a right edge at 271 px gives
        // ceil(2509.26) = 2510 and the end time never falls short of the pixel edge.
        long end = (long) Math.ceil((float)right * mDuration / width);

        return end;
    }

    public float getStartPosition() {
        return edit.getX();
    }

    private float computeViewWidth(float duration) {
        DisplayMetrics dm = root.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        return duration * width / mDuration;
    }

    public View getEditView() {
        return root;
    }

    private final View.OnTouchListener dragListener = new View.OnTouchListener() {
        float mLastTouchX;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    data.setIsInGuide(true);
                    data.setIsInEditing(true);
                    mLastTouchX = event.getRawX();

                    // A down on the rightmost strip covered by an enabled end handle returns
                    // false, so this listener gets none of that gesture; with the handle disabled
                    // the limit is the bar's right edge.
                    float min = v.getX() + v.getWidth() - (end.isEnabled() ? end.getWidth() : 0);
                    Log.d("MOVE", "down : " + mLastTouchX + " : " + min);
                    if (mLastTouchX >= min) {
                        return false;
                    }

                    break;
                case MotionEvent.ACTION_MOVE:

                    // Positive when the finger moved left, so subtracting it moves the bar the
                    // same way as the finger.
                    final float distancex = mLastTouchX - event.getRawX();

                    Log.d("DISTANCE", "distance : " + distancex);

                    float nextx = v.getX() - distancex;
                    // Both edges are clamped so the bar stays within the screen.
                    int screenWidth = root.getResources().getDisplayMetrics().widthPixels;
                    // On a 1080 px screen with a 270 px bar, a nextx of 900 becomes 810, and -20
                    // becomes 0 below.
                    if (nextx + data.getWidth() > screenWidth) {
                        nextx = screenWidth - data.getWidth();
                    }
                    if (nextx < 0) {
                        nextx = 0;
                    }
                    Log.d("MOVE", "move : " + nextx);
                    // Stores the last raw position so each move applies only its own delta.
                    mLastTouchX = event.getRawX();

                    // Only the data changes here; edit.setX is called by the edit_start_change
                    // listener.
                    data.setStart(nextx);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    data.setIsInEditing(false);
                    data.setIsInGuide(false);
                    break;
            }
            return true;
        }
    };

    private final View.OnTouchListener strendListener = new View.OnTouchListener() {
        float mLastTouchX;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    data.setIsInGuide(true);
                    data.setIsInEditing(true);
                    mLastTouchX = event.getRawX();
                    Log.d("MOVE", "end down : " + mLastTouchX);
                    break;
                case MotionEvent.ACTION_MOVE:
                    _Tracker.track(R.id.qupai_event_gif_time_length);
                    final float distancex = mLastTouchX - event.getRawX();

                    int right = edit.getRight();
                    right = (int) (right - distancex);

                    // Dragging right makes distancex negative and so grows the width.
                    int width = (int) (data.getWidth() - distancex);

                    // A zero maxWidth means no configured maximum, so the root view's width is the
                    // cap instead.
                    if (maxWidth != 0) {
                        if (width >= maxWidth) {
                            width = (int) (maxWidth);
                        }
                    } else {
                        if (width >= v.getRootView().getWidth()) {
                            width = v.getRootView().getWidth();
                        }
                    }
                    final int min;
                    // Without a configured minimum the bar cannot shrink below its initial width,
                    // rounded up.
                    if (minWidth == 0) {
                        min = (int) Math.ceil(defaultWidth);
                    } else {
                        min = (int) minWidth;
                    }

                    if (width <= min) {
                        width = min;
                    }
                    // A bar narrower than the padding dimension gives each side handle half of
                    // what remains after padding_1, e.g. a 60 px bar with padding_1 of 20 px gives
                    // 20 px per handle.
                    if (width < root.getResources().getDimensionPixelSize(R.dimen.qupai_editbar_padding)) {
                        int wSide=(width-root.getResources().getDimensionPixelSize(R.dimen.qupai_editbar_padding_1))/2;
                        start.getLayoutParams().width = wSide;
                        end.getLayoutParams().width = wSide;
                    }
                    mLastTouchX = event.getRawX();

                    // As with a drag, only the data changes here; the edit_width_change listener
                    // resizes the view.
                    data.setWidth(width);

                    Log.d("MOVE", "width : " + width);

                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    data.setIsInGuide(false);
                    data.setIsInEditing(false);
                    break;
            }
            return true;
        }

    };

    /**
     * Removes exactly the four registrations made by setData; data is null until setData has run.
     */
    public void clearListener() {
        data.removePropertyChangeListener("edit_visible", editVisibleListener);
        data.removePropertyChangeListener("edit_start", editStartOrEndListener);
        data.removePropertyChangeListener("edit_start_change", editStartChangeListener);
        data.removePropertyChangeListener("edit_width_change", editWidthChangeListener);
    }

}
