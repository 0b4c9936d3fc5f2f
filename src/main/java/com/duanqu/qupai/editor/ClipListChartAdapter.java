/*
 * Supplies a track's clips to a chart drawable as ChartAdapter data: one state drawable per clip,
 * each clip's duration, and a duration limit. setClipList binds the track, grows the drawable pool
 * to the clip count, refreshes every drawable's state from its clip and invalidates the chart.
 * invalidate refreshes a single clip. setItemDrawable must be called before setClipList, since new
 * pool entries are loaded from that resource id.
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

    public ClipListChartAdapter(Context context, Drawable target) {
        _Context = context;
        _ChartDrawable = target;
    }

    private int _ItemDrawable;

    public void setItemDrawable(int id) {
        _ItemDrawable = id;
    }

    private float _DurationLimit;

    public void setDurationLimit(float value) {
        // Stored multiplied by 1000, so 15 becomes 15000, the same scale as the durations from
        // getDurationMilli.
        _DurationLimit = value * 1000;
    }

    /**
     * The pool only grows. With fewer clips, the extra drawables stay unused, because getCount
     * follows the track.
     */
    private final ArrayList<Drawable> _DrawableList = new ArrayList<Drawable>();

    private Track _Track;

    public void setClipList(Track track) {
        _Track = track;
        if (null == _Track)
            return;

        final Resources res = _Context.getResources();
        // Starts from the current pool size, so only the missing drawables are created: 3 pooled
        // and 5 clips create 2. Each gets its own one-element state array, which
        // internalInvalidate then writes into.
        for (int i = _DrawableList.size(), c = _Track.getClipCount(); i < c; ++i) {
            final Drawable drawable = res.getDrawable(_ItemDrawable);
            drawable.setState(new int[1]);
            _DrawableList.add(drawable);
        }
        final int count = _Track.getClipCount();
        for (int index = 0; index < count; ++index) {
            internalInvalidate(index);
        }
        _ChartDrawable.invalidateSelf();
    }

    public void invalidate(int index) {
        internalInvalidate(index);
        _ChartDrawable.invalidateSelf();
    }

    private void internalInvalidate(int index) {
        final Clip clip = _Track.getClip(index);

        final Drawable drawable = _DrawableList.get(index);

        final int[] state_list = drawable.getState();

        // CAPTURING maps to state_enabled, SELECTED to state_activated, and any other state to an
        // empty slot.
        switch (clip.getState()) {
            case CAPTURING:
                state_list[0] = android.R.attr.state_enabled;
                break;
            case SELECTED:
                state_list[0] = android.R.attr.state_activated;
                break;
            default:
                state_list[0] = 0;
                break;
        }
        // getState returned the drawable's own array, now edited in place. Drawable.setState
        // ignores a state equal to the current one, so clearing it to null first makes the new
        // value count as a change.
        drawable.setState(null);
        drawable.setState(state_list);
        drawable.invalidateSelf();
    }

    @Override
    public float getFloat(int key) {
        switch (key) {
            // Key 0 is the duration limit; every other key gives 0.
            case 0: return _DurationLimit;
            default:
                return 0;
        }
    }

    @Override
    public float getFloat(int index, int key) {
        final Clip item = _Track.getClip(index);
        switch (key) {
            // Key 2 is the clip's duration in milliseconds; every other key gives 0.
            case 2: return item.getDurationMilli();
            default:
                return 0;
        }
    }

    @Override
    public Drawable getDrawable(int index) {return _DrawableList.get(index);}

    @Override
    public int getCount() {return null == _Track ? 0 : _Track.getClipCount();}
}
