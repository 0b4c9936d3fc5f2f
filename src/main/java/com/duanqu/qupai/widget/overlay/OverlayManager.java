/*
 * Keeps a list of overlays and hosts them all in one full-screen, no-input DialogFragment. That
 * fragment is attached only while the owner is resumed and at least one overlay exists, so the
 * owner must forward onResume and onPause. Adding the first overlay or removing the last one shows
 * or dismisses the dialog. The nested fragment calls back into the manager as its view is created,
 * started, stopped and destroyed, and each overlay gets the matching callback then or when it is
 * added or removed. When the dialog window gains focus, the stored system UI flags are applied to
 * the fragment's view.
 */
package com.duanqu.qupai.widget.overlay;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.utils.Assert;
import com.duanqu.qupai.utils.FontUtil;
import com.duanqu.qupai.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Handle overlay {@link Overlay}.
 * 管理叠加层的生命周期。
 * @see Overlay
 */
public class OverlayManager {

	private final Activity _Activity;

	private OverlayFragment _Fragment;

	public Activity getActivity() { return _Activity; }

	public OverlayManager(Fragment fragment) {
		this(fragment.getActivity(), fragment);
	}

	public OverlayManager(Activity a) {
		this(a, null);
	}

	private OverlayManager(Activity a, Fragment f) {
		_Activity = a;

		_Fragment = new OverlayFragment();
		_Fragment.setStyle(DialogFragment.STYLE_NO_INPUT, R.style.Theme_Dialog_Overlay_Fullscreen);
		_Fragment.setOverlayManager(this);

		// The default flags hide the navigation and status bars in sticky immersive mode;
		// setSystemUiVisibility replaces them, and the change takes effect at the next focus gain.
		_SystemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				                     | View.SYSTEM_UI_FLAG_FULLSCREEN
				                     | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
		;
	}

	private int _SystemUiVisibility;

	public void setSystemUiVisibility(int s) {
		_SystemUiVisibility = s;
	}

	/**
	 * 设置浮层对话框的主题。
	 * @param theme
	 */
	public void setTheme(int theme) {
		_Fragment.setStyle(DialogFragment.STYLE_NO_INPUT, theme);
	}

	/**
	 * current Fragments state
	 */
	private boolean _Resumed = false;

	/**
	 * 只有浮层显示时，才会往Activity添加Dialog。
	 */
	public void onResume() {
		// With no overlays the dialog is not attached here; addOverlay attaches it when the first
		// overlay arrives.
		if( ! _OverlayList.isEmpty() ) {
			FragmentManager fm = _Activity.getFragmentManager();

			// DialogFragment
			_Fragment.show(fm, null);
		}

		_Resumed = true;
	}

	public void onPause() {
		// Mirrors onResume, so the fragment is attached only while resumed and the list is
		// non-empty.
		if( ! _OverlayList.isEmpty() ) {

			_Fragment.dismiss();
		}

		_Resumed = false;
	}

	private final ArrayList<Overlay> _OverlayList = new ArrayList<Overlay>();

	private FrameLayout _View;

    /**
     * 如果是第一个{@link Overlay}对象，显示将要挂载{@link OverlayFragment}
     * @param item
     */
	public void addOverlay(Overlay item) {
		Assert.assertNotNull(item);

		// Checked before the add, so only the change from zero overlays to one shows the fragment;
		// if not resumed, onResume shows it later.
		if( _OverlayList.isEmpty() && _Resumed ) {
			FragmentManager fm = _Activity.getFragmentManager();

			// DialogFragment
			_Fragment.show(fm, null);
		}

		_OverlayList.add(item);

		// If the fragment view already exists, the new overlay catches up at once; otherwise
		// onFragmentCreateView creates its view later.
		if( _View != null ) {
			item.onCreateView(this, _View);

			if( _OverlayStarted )
				item.onStart(this);
		}
		else {
			Assert.assertFalse(_OverlayStarted);
		}

	}

    /**
     * 最后一个{@link Overlay}对象移除时，隐藏{@link OverlayFragment}
     * @param item
     */
	public void removeOverlay(Overlay item) {
		// Removing an overlay that was never added fails this assertion.
		boolean succ = _OverlayList.remove(item);

		Assert.assertTrue(succ);

		if( _View != null ) {

			// Teardown runs in reverse of setup, so the overlay is stopped before its view is
			// destroyed.
			if( _OverlayStarted )
				item.onStop(this);

			item.onDestroyView(this, _View);
		}
		else {
			Assert.assertFalse(_OverlayStarted);
		}

		// Checked after the removal, so removing the last overlay dismisses the dialog.
		if( _OverlayList.isEmpty() && _Resumed )
			_Fragment.dismiss();
	}

	public FrameLayout getView() { return _View; }

	public void onClick() {
		// Iterates over a copy, so an overlay's onClick can add or remove overlays without
		// disturbing this loop.
		for( Overlay item : _OverlayList.toArray(new Overlay[0]) ) {

			item.onClick();
		}
	}

	private void onFragmentCreateView(FrameLayout v) {
		_View = v;

		for( Overlay item : _OverlayList )
			item.onCreateView(this, _View);
	}

	private boolean _OverlayStarted = false;

	private void onFragmentStart() {
		// If the fragment starts while the manager is not resumed, overlays receive no onStart.
		if( ! _Resumed )
			return;

		_OverlayStarted = true;

		for (Overlay item : _OverlayList)
			item.onStart(this);
	}

	private void onFragmentStop() {
		// Only overlays that were started receive onStop.
		if( ! _OverlayStarted )
			return;

		for (Overlay item : _OverlayList)
			item.onStop(this);

		_OverlayStarted = false;
	}

	private void onFragmentDestroyView() {
		for (Overlay item : _OverlayList)
			item.onDestroyView(this, _View);

		_View = null;
	}

	/**
	 * 承载所有浮层的全屏对话框。
	 */
	public static class OverlayFragment extends android.app.DialogFragment {

		@Override
		public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {

			// The anonymous dialog forwards window focus changes to the manager.
			return new android.app.Dialog(getActivity(), getTheme()) {

				@Override
				public void onWindowFocusChanged(boolean hasFocus) {
					super.onWindowFocusChanged(hasFocus);

					_OverlayManager.onWindowFocusChanged(hasFocus);
				}
			};
		}

		private OverlayManager _OverlayManager;

		public void setOverlayManager(OverlayManager om) {
			_OverlayManager = om;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The inflated root is cast to the project's FrameLayout, which the manager keeps as
			// the parent for every overlay's view.
			FrameLayout view = (FrameLayout)FontUtil.applyFontByInflate(getActivity(), R.layout.qupai_common_overlay_manager_fragment,
					container, false);

			_OverlayManager.onFragmentCreateView(view);

			// Key events are left unhandled.
			getDialog().setOnKeyListener( new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
					return false;
				}
			});

			return view;
		}

		@Override
		public void onStart() {
			// The manager is notified before super.onStart; in onStop it is notified after
			// super.onStop.
			_OverlayManager.onFragmentStart();

			super.onStart();
		}

		@Override
		public void onStop() {
			super.onStop();

			_OverlayManager.onFragmentStop();
		}

		@Override
		public void onDestroyView() {
			_OverlayManager.onFragmentDestroyView();

			super.onDestroyView();
		}
	}

	private void onWindowFocusChanged(boolean hasFocus) {
		// Flags are set only on the fragment's view, so the activity's own system UI state is left
		// unchanged.
		if( hasFocus ) {
			// 只设置该界面的系统UI，不改动Activity的。
			_Fragment.getView().setSystemUiVisibility(_SystemUiVisibility);

		}

	}

    public LayoutInflater getLayoutInflater(){
        // Valid only while the fragment view exists; _View is null before creation and after
        // onFragmentDestroyView.
        return LayoutInflater.from(_View.getContext());
    }
}
