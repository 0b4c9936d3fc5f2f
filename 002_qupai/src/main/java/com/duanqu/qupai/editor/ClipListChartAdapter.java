/*
 * Feeds a chart widget with one drawable per clip of a track, the duration limit and each clip's
 * duration. setClipList grows the drawable list to the clip count and refreshes every drawable's
 * state from its clip, while invalidate refreshes one; both then ask the chart drawable to redraw.
 * setItemDrawable must be called before setClipList, because new drawables are created from that
 * resource id.
 */
package com.duanqu.qupai.editor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.project.Track;
import com.duanqu.qupai.widget.ChartAdapter;

import java.util.ArrayList;

public class ClipListChartAdapter implements ChartAdapter {
    private final Context _Context;
    private final Drawable _ChartDrawable;

    public void setItemDrawable(int id) { _ItemDrawable = id; }
    private int _ItemDrawable;

    public void setDurationLimit(double value) {
        // Scales by 1000, e.g. 2.5 becomes 2500, so the limit is in the same milliseconds as
        // getDurationMilli.
        _DurationLimit = (float)value * 1e3f;
    }

    private float _DurationLimit;

    public ClipListChartAdapter(Context context, Drawable target) {
        _Context = context;
        _ChartDrawable = target;
    }

    private final ArrayList<Drawable> _DrawableList = new ArrayList<Drawable>();
    private Track _Track;

    public void setClipList(Track track) {
        _Track = track;
        if(_Track == null)
            return;
        final Resources res = _Context.getResources();

        int i, n;

        // Starts at the current list size, so drawables are only ever added; a track with fewer
        // clips leaves the extra entries in place.
        for (i = _DrawableList.size(), n = _Track.getClipCount(); i < n; i += 1) {
            final Drawable drawable = res.getDrawable(_ItemDrawable);

            // A one-slot state array gives internalInvalidate a slot 0 to write the clip's state
            // into.
            drawable.setState(new int[1]);

            _DrawableList.add(drawable);
        }
        for(i = 0, n = _Track.getClipCount(); i < n; i += 1) {
            internalInvalidate(i);
        }

        _ChartDrawable.invalidateSelf();
    }

    public void invalidate(int index) {
        internalInvalidate(index);
        _ChartDrawable.invalidateSelf();
    }

    private void internalInvalidate(final int index) {

        final Clip clip = _Track.getClip(index);
        final Drawable drawable = _DrawableList.get(index);
        final int[] state = drawable.getState();

        // CAPTURING maps to state_enabled, SELECTED to state_activated, and any other clip state
        // clears slot 0.
        switch (clip.getState()) {
            case CAPTURING:
                state[0] = android.R.attr.state_enabled;
                break;
            case SELECTED:
                state[0] = android.R.attr.state_activated;
                break;
            default:
                state[0] = 0;
        }

        // Setting null first makes the following setState register a change even though the array
        // is the same one getState returned, now mutated in place.
        drawable.setState(null);
        drawable.setState(state);
        drawable.invalidateSelf();
    }

    @Override
    public float getFloat(int key) {
        // Key 0 is the duration limit; any other key yields 0.
        switch (key) {
            case 0:
                return _DurationLimit;
        }
        return 0;
    }

    @Override
    public float getFloat(int id, int key) {
        // Per clip, key 2 is the clip's duration in milliseconds; other keys yield 0.
        final Clip item = _Track.getClip(id);
        switch (key) {
            case 2:
                return item.getDurationMilli();
        }
        return 0;
    }

    @Override
    public Drawable getDrawable(int id) {
        return _DrawableList.get(id);
    }

    @Override
    public int getCount() {
        return _Track == null ? 0 : _Track.getClipCount();
    }
}
