/*
 * Supplies a chart drawable with one state-bearing item drawable per clip of a Track, plus the
 * duration limit and each clip's duration in milliseconds. Call setItemDrawable before
 * setClipList, because setClipList loads any missing item drawables from that resource id.
 * setClipList then maps each clip's state onto its drawable and asks the chart to redraw.
 * invalidate(i) refreshes a single clip after its state changes. The drawable list only grows, so
 * getCount limits the chart to the track's current clip count.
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
	
	public ClipListChartAdapter(Context context, Drawable target) {
		_Context = context;
		_ChartDrawable = target;
	}

	private final Context  _Context;
    private final Drawable _ChartDrawable;
	private int _ItemDrawable;

	public void setItemDrawable(int id) {
		_ItemDrawable = id;
	}

	public void setDurationLimit(double durationLimitInSeconds) {
		// Stored in milliseconds to match the clip durations, e.g. 15.0 seconds becomes 15000f.
		this._DurationLimit = (float) durationLimitInSeconds * 1000;
	}

	private float _DurationLimit;

	private final ArrayList<Drawable> _DrawableList = new ArrayList<Drawable>();

	private Track _Track;

	public void setClipList(Track track) {
		this._Track = track;
        if (null == _Track) {
            return;
        }

		final Resources res = _Context.getResources();

		// Starts at the current list size so repeated calls only add drawables for new clips; a
		// track growing from 3 to 5 clips creates two.
		for (int i = _DrawableList.size(), c = _Track.getClipCount(); i < c; ++i) {
			final Drawable item = res.getDrawable(_ItemDrawable);

			// Each drawable gets its own one-slot state array, which internalInvalidate fills from
			// the clip state.
			item.setState(new int[1]);
			_DrawableList.add(item);
		}

		for (int i = 0, c = _Track.getClipCount(); i < c; ++i) {
			internalInvalidate(i);
		}

		_ChartDrawable.invalidateSelf();
	}

	public void invalidate(int i) {
		internalInvalidate(i);
		_ChartDrawable.invalidateSelf();        
	}

	private void internalInvalidate(int i) {
		final Clip clip = _Track.getClip(i);
		final Drawable d = _DrawableList.get(i);
		final int[] s = d.getState();

		// CAPTURING maps to enabled, SELECTED to activated, and every other clip state clears the
		// slot to 0.
		switch (clip.getState()) {
		case CAPTURING:
			s[0] = android.R.attr.state_enabled;
			break;
		case SELECTED:
			s[0] = android.R.attr.state_activated;
			break;
		default:
			s[0] = 0;
			break;
		}

		// Resetting to null before reapplying s makes the drawable take s as a new state, even
		// when it is the array it already holds.
		d.setState(null);
		d.setState(s);
		d.invalidateSelf();
	}


	@Override
	public float getFloat(int key) {
		// Key 0 is the only chart-wide value; any other key yields 0.
		switch (key) {
			case 0: // duration limit
				return _DurationLimit;
			default:
				return 0;
		}
    }

	@Override
	public float getFloat(int i, int key) {
		// The clip is looked up before the key is checked, so i must be a valid clip index even
		// for keys that return 0.
		final Clip item = _Track.getClip(i);
		switch (key) {
		case 2: // item duration
			return item.getDurationMilli();
		default:
			return 0;
		}
	}

	@Override
	public Drawable getDrawable(int i) {
		return _DrawableList.get(i);
	}

	@Override
	public int getCount() {
		// A null track, whether never set or set by setClipList(null), reports no items.
		return null == _Track ? 0 : _Track.getClipCount();
	}

}
