/*
 * Shows a time-range bar over a timeline where the root view's width maps linearly to the total
 * duration mDuration. setData turns durations into pixel widths. editStart shows the handles and
 * attaches the drag and stretch listeners. editCompleted hides them and records the bar's pixel
 * span in the mask view under the key root.hashCode(). While the user drags or stretches the bar,
 * its x and width are turned back into start and end times, which go to the animation-duration
 * listener and the seek listener. The root view must already be laid out, because every conversion
 * divides by or multiplies by its width.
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

	/**
	 * position is a pixel x passed straight to setX, while duration, minTime and maxTime are in
	 * the same units as mDuration; expand decides whether the end handle can be used to resize the
	 * bar.
	 */
	public static class EditBarData {
		public float position;
		public float duration;
		public float minTime;
		public float maxTime;
		public boolean expand;
	}

	private final Tracker _Tracker;
	private View root;
	private View start;
	private View end;
	private FrameLayout edit;
	private boolean editable;
	/**
	 * Pixel widths derived in setData from the data times; a min or max of 0 means that limit is
	 * not set.
	 */
	private float defaultWidth;
	private float minWidth;
	private float maxWidth;
	private EditBarData data;
	private TimelineBar.SeekToNextPosition seekListener;
	private TimelineBar.CompletedEditBarDelay completedListener;
	private TimelineBar.InitAnimationDuration animationDurationListener;
	private long mDuration;
	private View progress;
	private EditBarMaskView maskView;
	private BackgroundMaskView maskbackView;
	private TimelineBar.GuideTimeline guideListwener;

	@SuppressWarnings("ResourceType")
	public DynamicEditBar(Context context, EditBarMaskView mask, BackgroundMaskView maskback,
	                      View progress, long duration, TimelineBar.InitAnimationDuration listener,
	                      Tracker tracker) {
		root = FontUtil.applyFontByInflate(context, R.layout.qupai_editor_timeline_slider, null, false);

		edit = (FrameLayout) root.findViewById(R.id.edit_dynamic);
		start = root.findViewById(R.id.start);
		end = root.findViewById(R.id.end);

		_Tracker = tracker;

		this.progress = progress;
		maskView = mask;
		maskbackView = maskback;
		mDuration = duration;

		this.animationDurationListener = listener;
	}

	public void setData(EditBarData data) {
		this.data = data;

		// With a root width of 1080 and mDuration of 10000, a duration of 2000 gives 216 px.
		defaultWidth = computeViewWidth(data.duration);
		minWidth = computeViewWidth(data.minTime);
		maxWidth = computeViewWidth(data.maxTime);

		Log.d("TIMEEDIT", "newEditbar max : " + maxWidth + " min : " + minWidth + " default : " + defaultWidth);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) edit.getLayoutParams();
		// Rounded up so that the bar never covers less time than data.duration.
		lp.width = (int) Math.ceil(defaultWidth);

		edit.setX(data.position);

		// Disabling the end handle also changes the drag hit area, which leaves out the handle's
		// width only while it is enabled.
		end.setEnabled(data.expand);
	}

	public boolean isEditCompleted() {
		// editable starts as false, so this returns true until editStart has run.
		return !editable;
	}

	public EditBarData getData() {
		return data;
	}

	public void setVisibility(int visibility) {
		root.setVisibility(visibility);
	}

	public void setGuideListwener(TimelineBar.GuideTimeline guideListwener) {
		this.guideListwener = guideListwener;
	}

	public void setSeekListener(TimelineBar.SeekToNextPosition seekListener) {
		this.seekListener = seekListener;
	}

	public void setCompletedListener(TimelineBar.CompletedEditBarDelay listener) {
		this.completedListener = listener;
	}

	public void editCompleted() {
		editable = false;

		start.setVisibility(View.GONE);
		end.setVisibility(View.GONE);

		edit.setOnTouchListener(null);
		end.setOnTouchListener(null);

		// The bar's span [left, right] is stored under root.hashCode(), and editStart passes the
		// same key to maskView.hide.
		root.setVisibility(View.GONE);

		int left = (int) edit.getX();
		int right = (int) (edit.getX() + edit.getLayoutParams().width);
		int[] length = new int[] {left, right};

		maskView.getVisibility();
		maskView.visiable(root.hashCode(), length);

		maskbackView.setVisibility(View.GONE);
		maskbackView.editCompleted();

		progress.setVisibility(View.VISIBLE);
		// A zero-length animation sets progress x at once, one start-padding to the left of the
		// bar.
		ObjectAnimator animation = ObjectAnimator.ofFloat(progress, "x",
				progress.getX(),
				edit.getX() - root.getResources().getDimensionPixelSize(R.dimen.qupai_editbar_start_padding));
		animation.setDuration(0);
		animation.start();

		// Seeks to the bar's start so that the preview shows its first frame.
		seekToPosition(edit.getX());
	}

	private void seekToPosition(float position) {
		if (seekListener != null) {
			long tm = computeTimeByWidth(position);
			seekListener.seekToNextPosition(tm);
		}
	}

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

		maskbackView.setVisibility(View.VISIBLE);
		maskbackView.editUpdate((int)edit.getX(), (int) (edit.getX() + edit.getLayoutParams().width));

		progress.setVisibility(View.GONE);
		ObjectAnimator animation = ObjectAnimator.ofFloat(progress, "x",
				progress.getX(),
				edit.getX() - root.getResources().getDimensionPixelSize(R.dimen.qupai_editbar_start_padding));
		animation.setDuration(0);
		animation.start();
		seekToPosition(edit.getX());
	}

	/**
	 * Truncates toward zero: at a width of 1080 and mDuration of 10000, position 540 gives 5000.
	 */
	private long computeTimeByWidth(float position) {
		int width = root.getRootView().getWidth();
		long start = (long) ((position * mDuration) / width);
		return start;
	}

	public long getStartTime() {
		return computeTimeByWidth(edit.getX());
	}

	public long getEndTime() {
		int right = (int) (edit.getX() + edit.getLayoutParams().width);
		int width = root.getRootView().getWidth();
		// The end is rounded up, the opposite of the start's truncation, so the range rounds
		// outward: right=217 gives 2009.26, which becomes 2010.
		long end = (long) Math.ceil(((float) right * mDuration) / width);
		return end;
	}

	private float computeViewWidth(float duration) {
		int width = root.getRootView().getWidth();
		float ret = (duration * width) / mDuration;

		return ret;
	}

	public View getEditView() {
		return root;
	}

	/**
	 * Moves the whole bar and keeps its width, reporting the new range on every MOVE event.
	 */
	private final View.OnTouchListener dragListener = new View.OnTouchListener() {

		float mLastTouchX;

		@SuppressWarnings("ResourceType")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {

				if (guideListwener != null) guideListwener.guideStart();
				mLastTouchX = event.getRawX();

				float x = v.getX();
				// A touch at or beyond this edge returns false, so the drag listener gives up the
				// gesture when the touch lands on the enabled end handle.
				float right = x + v.getWidth() - (end.isEnabled() ? end.getWidth() : 0);
				Log.d("MOVE", "down : " + mLastTouchX + " : " + right);
				if (mLastTouchX >= right)
					return false;

			}
			break;
			case MotionEvent.ACTION_UP:
				if (guideListwener != null) guideListwener.guideCompleted();
				break;

			case MotionEvent.ACTION_CANCEL:
				if (guideListwener != null) guideListwener.guideCompleted();
				break;
			case MotionEvent.ACTION_MOVE: {

				// Positive when the finger moves left, so subtracting it from x moves the bar with
				// the finger.
				float distancex = mLastTouchX - event.getRawX();
				Log.d("DISTANCE", "distance : " + distancex);

				float nextx = v.getX() - distancex;

				// Both edges are clamped so the bar stays within the root width.
				float maxx = root.getRootView().getWidth() - edit.getLayoutParams().width;
				if (nextx > maxx) {
					nextx = maxx;
				}
				if (nextx < 0) {
					nextx = 0;
				}

				Log.d("MOVE", "move : " + nextx);

				ObjectAnimator animation = ObjectAnimator.ofFloat(v, "x",
						v.getX(), nextx);
				animation.setDuration(0);
				animation.start();

				maskbackView.editUpdate((int) nextx, (int) (nextx + edit.getLayoutParams().width));

				// The reference point is reset on each move, so distances are deltas between
				// events and not the total from DOWN.
				mLastTouchX = event.getRawX();

				animationDurationListener.initAnimationDuration(getStartTime(), getEndTime());
				seekToPosition(nextx);
				if (completedListener != null)
					completedListener.completedEditBar();
			}

			break;
			}

			return true;
		}
	};

	/**
	 * Resizes the bar from its right edge; the left edge stays fixed.
	 */
	private final View.OnTouchListener strendListener = new View.OnTouchListener() {

		float mLastTouchX;

		@SuppressWarnings("ResourceType")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				if (guideListwener != null) guideListwener.guideStart();
				mLastTouchX = event.getRawX();
				Log.d("MOVE", "end down : " + mLastTouchX);

				break;
			case MotionEvent.ACTION_UP:
				if (guideListwener != null) guideListwener.guideCompleted();
				break;

			case MotionEvent.ACTION_CANCEL:
				if (guideListwener != null) guideListwener.guideCompleted();
				break;
			case MotionEvent.ACTION_MOVE: {
				// The tracking event is sent on every MOVE event, not once per gesture.
				_Tracker.track(R.id.qupai_event_gif_time_length);

				float distancex = mLastTouchX - event.getRawX();

				int right = edit.getRight();
				right = (int) (right - distancex);

				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) edit
						.getLayoutParams();

				// Moving right by 30 px gives distancex = -30, so a width of 216 grows to 246.
				int width = (int) (lp.width - distancex);
				if (maxWidth != 0) {
					if (width >= maxWidth) width = (int) maxWidth;
				} else {
					if (width >= v.getRootView().getWidth()) {
						width = v.getRootView().getWidth();
					}
				}

				// The minimum is applied after the maximum, so it wins if the two conflict; with
				// no minTime, the bar can't shrink below its default width.
				int min = (int) (minWidth == 0 ? Math.ceil(defaultWidth) : minWidth);
				if (width <= min) width = min;

				if (width < root.getResources().getDimensionPixelSize(R.dimen.qupai_editbar_padding)) {
					// Below the padding threshold, the start and end handles each shrink to half
					// of what is left after padding_1, so both still fit in the bar.
					int wSide = (width - root.getResources().getDimensionPixelSize(R.dimen.qupai_editbar_padding_1)) / 2;
					start.getLayoutParams().width = wSide;
					end.getLayoutParams().width = wSide;
				}

				lp.width = width;
				Log.d("MOVE", "width : " + lp.width);
				v.requestLayout();

				maskbackView.editUpdate((int) edit.getX(), (int) (edit.getX() + edit.getLayoutParams().width));

				mLastTouchX = event.getRawX();

				long start = getStartTime();
				long end = getEndTime();
				animationDurationListener.initAnimationDuration(start, end);
				// Seeks to the right edge so that the preview shows the end of the range while the
				// user stretches it.
				seekToPosition((edit.getX() + edit.getLayoutParams().width));

				if (completedListener != null)
					completedListener.completedEditBar();
			}

			break;
			}

			return true;
		}
	};
}
