/*
 * Acts as the adapter for a segmented bar chart drawn as the timeline's background. The clip
 * manager supplies the clip count, each clip's duration as its weight, and the maximum duration as
 * the weight sum. update() keeps one state drawable per clip and sets its state from the clip, so
 * it must run after the clip count grows, because getDrawable reads only drawables it has created.
 */
package com.duanqu.qupai.recorder;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import com.duanqu.qupai.widget.ChartAdapter;
import com.duanqu.qupai.widget.HSegmentedBarChartDrawable;

import java.util.ArrayList;

/**
 * The record timeline: one segment per clip, the one being recorded included, each as wide as its
 * share of the maximum duration.
 */
class TimelineBinding implements ChartAdapter {

    private final ClipManager _ClipManager;
    private final Resources _Resources;
    private final int _ItemDrawable;
    private final HSegmentedBarChartDrawable _Chart = new HSegmentedBarChartDrawable();
    private final ArrayList<Drawable> _DrawableList = new ArrayList<Drawable>();

    TimelineBinding(View root, ClipManager cm) {
        _ClipManager = cm;
        _Resources = root.getResources();

        // The clip drawable comes from the theme, as on the drafts page.
        final TypedValue v = new TypedValue();
        root.getContext().getTheme().resolveAttribute(R.attr.qupaiRecorderTimelineClip, v, true);
        // References are followed when resolving, so this id names the final drawable resource
        // that every segment is built from.
        _ItemDrawable = v.resourceId;

        _Chart.setAdapter(this);
        root.findViewById(R.id.record_timeline).setBackgroundDrawable(_Chart);
    }

    /**
     * Each clip's drawable shows its state: enabled while capturing, activated when selected.
     */
    void update() {
        final int count = getCount();
        // Grows the list to the clip count but never shrinks it. Drawables past the count are kept
        // for reuse and not drawn, because getCount follows the clip manager.
        for (int i = _DrawableList.size(); i < count; ++i) {
            final Drawable drawable = _Resources.getDrawable(_ItemDrawable);
            // Gives each drawable a one-slot state array, which is written in place below.
            drawable.setState(new int[1]);
            _DrawableList.add(drawable);
        }

        for (int i = 0; i < count; ++i) {
            final Drawable drawable = _DrawableList.get(i);
            final int[] state_list = drawable.getState();
            switch (_ClipManager.getClip(i).getState()) {
                case CAPTURING:
                    state_list[0] = android.R.attr.state_enabled;
                    break;
                case SELECTED:
                    state_list[0] = android.R.attr.state_activated;
                    break;
                default:
                    // Any other state clears the slot, so the drawable shows its default look.
                    state_list[0] = 0;
                    break;
            }
            // The same array would compare as unchanged, so the state is cleared first.
            drawable.setState(null);
            drawable.setState(state_list);
        }
        // Redraws the chart so new segments and states appear.
        _Chart.invalidateSelf();
    }

    @Override
    public float getFloat(int key) {
        switch (key) {
            case HSegmentedBarChartDrawable.KEY_WEIGHT_SUM:
                return _ClipManager.getMaxDuration();
            default:
                return 0;
        }
    }

    @Override
    public float getFloat(int index, int key) {
        switch (key) {
            case HSegmentedBarChartDrawable.KEY_WEIGHT:
                // A 3000 ms clip against a 15000 ms maximum takes one fifth of the bar.
                return _ClipManager.getClip(index).getDurationMilli();
            default:
                return 0;
        }
    }

    @Override
    public Drawable getDrawable(int index) {
        return _DrawableList.get(index);
    }

    @Override
    public int getCount() {
        return _ClipManager.getClipCount();
    }
}
