/*
 * Shows one coach-mark tip at a time over the recorder and picks which tip is visible from
 * ClipManager callbacks. The constructor maps each tip index to a child view id. onCreateView
 * reads a saved bit mask into _Set, stores 0 at once, and loads the layout's children into a
 * ViewStack. onStart and the callbacks then switch the active child through sendEvent.
 */
package com.duanqu.qupai.recorder;

import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.ViewGroup;

import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.sdk.R;
import com.duanqu.qupai.widget.FrameLayout;
import com.duanqu.qupai.widget.control.ViewStack;
import com.duanqu.qupai.widget.overlay.BalloonOverlay;
import com.duanqu.qupai.widget.overlay.OverlayManager;

import java.util.BitSet;

class RecordingTip extends BalloonOverlay implements ClipManager.Listener
											   , ClipManager.OnClipChangeListener {

	private static final String TAG = "RecordingTip";
	private static final String PREF_STATE_SET = "com.duanqu.qupai.tutorial." +
			"RecordingTipFragment.STATE_SET";

	private static final int
			TIP_BEFORE_START  = 0,
			TIP_PROGRESS = 1,
			TIP_RECORDING_CONTINUE = 2;
	private static final int EVENT_COUNT = 3;

	/**
	 * True when the key is absent (default -1) or holds any nonzero mask, so it turns false once
	 * onCreateView has stored 0.
	 */
	public static boolean isEnabled(SharedPreferences prefs) {
		return prefs.getInt(PREF_STATE_SET, -1) != 0;
	}

	/**
	 * Indexed by the TIP_ constants; each slot holds the id of the child view that shows that tip.
	 */
	private final int[] _MessageList = new int[EVENT_COUNT];

	private final BitSet _Set;

	private final ViewStack _ViewStack;

	private final SharedPreferences _Prefs;

	public RecordingTip(ClipManager clipManager, SharedPreferences prefs) {
		_Set = new BitSet(EVENT_COUNT);

		_ViewStack = new ViewStack(EVENT_COUNT + 1);

		_Prefs = prefs;

		_MessageList[TIP_BEFORE_START] = R.id.tip_before_start;
		_MessageList[TIP_PROGRESS] = R.id.tip_progress;
		_MessageList[TIP_RECORDING_CONTINUE] = R.id.tip_recording_continue;

		setLayout(R.layout.coach_mark_qupai_recorder);

		setAnchor(R.id.anchor);

		setAnchorReference(Gravity.CENTER);

		setAutoVisibility(false);
	}

	@Override
	public void onCreateView(final OverlayManager om, final FrameLayout container) {

		om.getActivity();

		boolean is_long = true;

		int gravity = Gravity.LEFT | (is_long ? Gravity.TOP : Gravity.BOTTOM);

		int layout_ref = Gravity.CENTER_HORIZONTAL | (is_long ? Gravity.TOP : Gravity.BOTTOM);

		setLayoutSize(-1, -2);

		setLayoutGravity(gravity);

		setLayoutReference(layout_ref);

		super.onCreateView(om, container);

		// stored value is a bit mask of the tips still to show, all set by default
		int value = _Prefs.getInt(PREF_STATE_SET, 7);

		// A stored 5 (binary 101) sets indices 0 and 2; the default 7 sets all three.
		for (int i = 0; i < EVENT_COUNT; ++i)
			if((value & (1 << i)) > 0)
				_Set.set(i);

		// Clears the mask on the first view creation, so isEnabled reports false afterwards.
		_Prefs.edit().putInt(PREF_STATE_SET, 0).commit();

		ViewGroup content = (ViewGroup) getContentView();

		// Every child is registered so showMessageForEvent can activate one by id.
		for (int i = 0, c = content.getChildCount(); i < c; ++i) {
			_ViewStack.addView(content.getChildAt(i));
		}
	}

	@Override
	public void onStart(OverlayManager om) {

		super.onStart(om);

		sendEvent(TIP_BEFORE_START);
	}

	private boolean sendEvent(int event) {

		showMessageForEvent(event);

		return true;
	}

	public void showMessageForEvent(int event) {

		_ViewStack.setActiveViewID(_MessageList[event]);
	}

	@Override
	public void onClipListChange(ClipManager self, int changes) {

		// Only change codes 0 and 2 switch the tip; any other code keeps the current one.
		switch (changes) {
			case 0:
				sendEvent(TIP_BEFORE_START);
				return;
			case 2:
				sendEvent(TIP_RECORDING_CONTINUE);
				return;
		}
	}

	@Override
	public void onClipChange(ClipManager manager, Clip self) {

		if (!manager.isRecording())
			return;

		// The progress tip shows only while recording, with at least one clip and the minimum
		// duration not yet reached.
		if (manager.getClipCount() > 0 && !manager.isMinDurationReached())
			sendEvent(TIP_PROGRESS);
	}
}
