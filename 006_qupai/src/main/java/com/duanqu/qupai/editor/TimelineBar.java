/*
 * Drives the edit timeline strip: a row of eight thumbnails, a progress handle and edit bars laid
 * over them. Positions map linearly to time against the screen width: tapping the strip or
 * dragging the handle moves the handle at once and reports the matching time in seconds to the
 * seek listener, while setProgress and getProgress convert the other way, offset by the start
 * padding dimension. onCreateView must run first, since every other method uses the views it
 * finds. onChange loads the project duration and thumbnails, and newEditbar and removeEditbar add
 * and remove DynamicEditBar views that share the mask views and the handle.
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

import java.util.concurrent.TimeUnit;

public class TimelineBar implements ProjectClient.OnChangeListener {
	private long mDuration;
	private View root;
	private LinearLayout timeline;
	private View progress;
	private EditBarMaskView mask;
	private BackgroundMaskView maskback;
	/**
	 * Set while the handle is held, so a touch on the strip under it does not also jump the
	 * handle.
	 */
	private boolean isProgressDown;
	private boolean editbarGuide;
	private final Tracker _Tracker;
	public interface SeekToNextPosition{
		void seekToNextPosition(float time);
	}
	
	public interface InitAnimationDuration{
		void initAnimationDuration(long start,long progress);
	}
	
	public interface CompletedEditBarDelay{
		void completedEditBar();
	}
	
	public interface GuideTimeline{
		void guideStart();
		void guideCompleted();
	}
	
	private SeekToNextPosition seekListener;

	public TimelineBar( Tracker tracker ) {
		_Tracker = tracker;
	}

	public void onCreateView(View v) {
		root = v.findViewById(R.id.timeline_layout);
		timeline = (LinearLayout) root.findViewById(R.id.timeline);
		screenWidth = root.getContext().getResources().getDisplayMetrics().widthPixels;
		progress = root.findViewById(R.id.progress);
		mask = (EditBarMaskView) root.findViewById(R.id.mask);
		maskback = (BackgroundMaskView) root.findViewById(R.id.mask_back);
		mask.setmHeight(100);
		timeline.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				// A tap places the handle at the touch x minus the start padding and seeks there:
				// width 1080, duration 10000 ms and a tap at 540 give 5000 ms, reported as 5.0 s.
				if(action==MotionEvent.ACTION_DOWN&&!isProgressDown){
					_Tracker.track(R.id.qupai_event_gif_time_map);
					float x = event.getRawX();
					progress.setVisibility(View.VISIBLE);
					ObjectAnimator animation = ObjectAnimator.ofFloat(progress, "x",
							new float[] { progress.getX(),
									(float) (x-root.getResources().getDimensionPixelSize(R.dimen.qupai_editbar_start_padding)) }
							);
					// A zero-duration animator sets x immediately.
					animation.setDuration(0);
					animation.start();
					Log.d("TEXTANIMATION", "timeline ："+x);
					if(seekListener!=null){
						long time = (long) (x*mDuration/getWidth());
						seekListener.seekToNextPosition(time/1000f);
					}
				}
				return false;
			}
		});
		progress.setOnTouchListener(dragListener);
		setProgress(0);
	}
	public void setEditbarGuide(boolean e){
		this.editbarGuide = e;
	}
	public boolean isEditbarGuide(){
		return editbarGuide;
	}
	public void showGuideTimeline(){
		root.bringToFront();
		root.requestLayout();
	}
	public View getView(){
		return root;
	}
	// progress最初的位置，最左边是0，progress的中心在左边的正中间
	private final View.OnTouchListener dragListener = new View.OnTouchListener() {
		// Raw x of the previous event, so each move shifts the handle by the finger's delta.
		float mLastTouchX;
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastTouchX = event.getRawX();
				float leftpadding = v.getX();
				float rightpadding = leftpadding+v.getWidth();
				Log.d("MOVE", "down : "+mLastTouchX+" : "+rightpadding);
				isProgressDown = true;
				break;
			case MotionEvent.ACTION_MOVE:
				float distancex = mLastTouchX - event.getRawX();
				float nextx = v.getX() - distancex;
				int padding = root.getResources().getDimensionPixelSize(R.dimen.qupai_editbar_start_padding);
				// Clamped so the handle can overhang each end of the strip by the padding.
				if(nextx<-padding){
					nextx = -padding;
				}else if(nextx>getWidth()-v.getWidth()+padding){
					nextx = getWidth()-v.getWidth()+padding;
				}
				Log.d("MOVE", "move : "+nextx);
				ObjectAnimator animation = ObjectAnimator.ofFloat(v, "x",
						new float[] { v.getX(), nextx }
				);
				animation.setDuration(0);
				animation.start();
				Log.d("TEXTANIMATION", "drag ："+nextx);
				// The seek uses the finger's raw x, not the handle's clamped position.
				if(seekListener!=null){
					float x = event.getRawX();
					long time = (long) (x*mDuration/getWidth());
					seekListener.seekToNextPosition(time/1000f);
				}
				mLastTouchX = event.getRawX();
				break;
			case MotionEvent.ACTION_UP:
				isProgressDown = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				break;
			}
			Log.d("PROGRESS", "action : "+event.getAction()+" last touch : "+mLastTouchX);
			// Every event is consumed, so the handle receives the whole gesture.
			return true;
		}
	};
	@Override
	public void onChange(ProjectClient client, int bits) {
		// Only the all-bits change with a project loaded reloads the duration and thumbnails;
		// other change bits are ignored.
		if(bits == Integer.MAX_VALUE&&client.hasProject()){
			Log.d("TIMEEDIT", "client onChange : init images");
			long s1 = System.currentTimeMillis();
			mDuration = TimeUnit.NANOSECONDS.toMillis(client.getProject().getDurationNano());
			String path = client.getPreviewThumbnailPath();
			// The thumbnail path is a format pattern filled with indexes 1 to 8. Existing children
			// are reused as the first eight ImageViews; otherwise eight equal-weight square views
			// are created.
			if(timeline.getChildCount()>0){
				for (int i = 1; i < 9; i++) {
					String uri = String.format(path, i);
					Log.d("TIMELINE", uri);
					ImageView img = ((ImageView) timeline.getChildAt(i-1));
					img.setBackgroundResource(android.R.color.transparent);
					img.setScaleType(ImageView.ScaleType.FIT_XY);
					ImageLoader.getInstance().displayImage("file://" + uri, img);
				}
			}else{
				timeline.removeAllViews();
				for (int i = 1; i < 9; i++) {
					String uri = String.format(path, i);
					Log.d("TIMELINE", uri);
					SquareImageView img = new SquareImageView(root.getContext());
					img.setBackgroundResource(android.R.color.transparent);
					img.setScaleType(ImageView.ScaleType.FIT_XY);
					ImageLoader.getInstance().displayImage("file://" + uri, img);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
					timeline.addView(img,lp);
				}
			}
			Log.d("TIMEEDIT", "client onChange cost : "+(System.currentTimeMillis() - s1));
		}
	}
	private int screenWidth;
	
	public void setSeekListener( SeekToNextPosition seekListener ) {
		this.seekListener = seekListener;
	}
	
	public long getDuration() {
		return this.mDuration;
	}

	/**
	 * The display width, not the strip's measured width, is the time scale.
	 */
	public int getWidth() {
		return screenWidth;
	}

	public void setProgressVisible(boolean visible) {
		progress.setVisibility(visible?View.VISIBLE:View.GONE);
	}

	/**
	 * Effect mode shows the mask together with the backing mask and handle; otherwise all three
	 * are hidden.
	 */
	public void checkedChangeVisable(boolean isEffect) {
		if(isEffect){
			mask.setVisibility(View.VISIBLE);
			start();
		}else{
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

	public void setEnabled(boolean enabled,int position){
		timeline.setEnabled(enabled);
		Log.d("TIMELINEBAR", "enabled : "+enabled+" position : "+position);
	}

	public void setProgress(long timestamp) {
		// onCreateView calls this before any duration is known: with timestamp and mDuration both
		// 0 the float quotient is NaN, which the int cast turns into 0, so the handle sits at
		// minus the padding.
		int nextx = (int) ((float) getWidth() * timestamp / mDuration);
		int padding = root.getResources().getDimensionPixelSize(R.dimen.qupai_editbar_start_padding);
		ObjectAnimator animation = ObjectAnimator.ofFloat(progress, "x",
				new float[] { progress.getX(),
						(float) (nextx-padding) }
				);
		animation.setDuration(0);
		animation.start();
	}
	
	public long getProgress() {
		int padding = root.getResources().getDimensionPixelSize(R.dimen.qupai_editbar_start_padding);
		Log.d("VISIABLE", "x ："+progress.getX()+" position : "+progress.getX()*mDuration/getWidth());
		// Inverse of setProgress, rounded up: x 440, padding 100, width 1080 and duration 10000
		// give 5000 ms.
		return (long) Math.ceil((progress.getX()+padding)*mDuration/getWidth());
	}
	
	public DynamicEditBar newEditbar(float startPosition,float max,float min,float duration,boolean isGif,boolean isGuide,InitAnimationDuration listener){
		DynamicEditBar media = new DynamicEditBar(root.getContext(), mask, maskback, progress, mDuration, listener,_Tracker);
		((FrameLayout) root).addView(media.getEditView());
		DynamicEditBar.EditBarData tb = new DynamicEditBar.EditBarData();
		tb.duration = duration*1000;//传入单位是秒,内部使用为毫秒
		int padding = root.getResources().getDimensionPixelSize(R.dimen.qupai_editbar_start_padding);
		// A startPosition of -1 starts the bar at the handle's current position, in the same pixel
		// units as the handle's x.
		tb.position = (startPosition==-1)?progress.getX()+padding:startPosition;
		tb.expand = isGif;
		tb.minTime = min*1000;
		tb.maxTime = max*1000;
		media.setData(tb);
		Log.d("TEXTANIMATION", "x ： "+tb.position);
		// Guide bars open already completed; others open in edit mode.
		if(isGuide){
			media.editCompleted();
		}else{
			media.editStart();
		}
		return media;
	}
	
	public void removeEditbar(DynamicEditBar media){
		((FrameLayout) root).removeView(media.getEditView());
		// The mask rectangle is keyed by the edit view's hash code.
		mask.removeRect((media.getEditView().hashCode()));
		maskback.editCompleted();
	}
	
}
