/*
 * Shows a set of Overlay items in a full-screen, no-input dialog fragment over an activity, tying
 * their lifecycle to the host's onResume/onPause and to the fragment's own callbacks.
 * OverlayFragment forwards view creation, start, stop, view destruction and window focus back to
 * the manager. The manager then fans each callback out to every registered overlay over one shared
 * FrameLayout container. The dialog is shown only while the host is resumed and at least one
 * overlay is registered. Items added late catch up on the steps they missed.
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

import com.duanqu.qupai.sdk.R;
import com.duanqu.qupai.utils.FontUtil;
import com.duanqu.qupai.widget.FrameLayout;

import java.util.ArrayList;

public class OverlayManager {

    /*
        Activity the overlay shows on.
     */
    public Activity getActivity() { return _Activity; }

    private final Activity _Activity;

    public OverlayManager(Fragment owner) {
        this(owner.getActivity(), owner);
    }

    public OverlayManager(Activity activity) {
        this(activity, null);
    }

    private OverlayManager(Activity activity, Fragment owner) {
        this._Activity = activity;

        _Fragment = new OverlayFragment();
        _Fragment.setStyle(DialogFragment.STYLE_NO_INPUT, R.style.Theme_Dialog_Overlay_Fullscreen);

        // The fragment calls back into this manager from every lifecycle method, so the link must
        // exist before it is shown.
        _Fragment.setOverlayManager(this);

        // Immersive full-screen flags, applied to the fragment's view each time the dialog window
        // gains focus.
        _SystemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    /**
     * Replaces only the theme; the no-input style is kept.
     */
    public void setTheme(int value) {
        _Fragment.setStyle(DialogFragment.STYLE_NO_INPUT, value);
    }

    public static class OverlayFragment extends DialogFragment {

        public void setOverlayManager(OverlayManager value) {
            this._OverlayManager = value;
        }

        private OverlayManager _OverlayManager;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Subclassed only to forward focus changes, so the manager can reapply the system UI
            // flags.
            final Dialog dialog = new Dialog(getActivity(), getTheme()) {

                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    super.onWindowFocusChanged(hasFocus);

                    _OverlayManager.onWindowFocusChanged(hasFocus);
                }
            };

            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // This inflated FrameLayout becomes the container shared by all overlays; overlays
            // added earlier get their views created here.
            final FrameLayout view = (FrameLayout)FontUtil.applyFontByInflate(getActivity(), R.layout.qupai_common_overlay_manager_fragment, container, false);

            _OverlayManager.onFragmentCreateView(view);

            // Returning false leaves every key to the dialog's default handling.
            getDialog().setOnKeyListener(new Dialog.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    return false;
                }
            });

            return view;
        }

        @Override
        public void onStart() {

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

    private OverlayFragment _Fragment;

    /**
     * Shows the dialog only if overlays are waiting. Otherwise addOverlay shows it when the first
     * one arrives while resumed.
     */
    public void onResume() {

        if(!_OverlayList.isEmpty()) {

            final FragmentManager fm = _Activity.getFragmentManager();

            _Fragment.show(fm, null);
        }

        _Resumed = true;
    }

    private boolean _Resumed = false;

    /**
     * The overlay list is kept, so the next onResume shows the same overlays again.
     */
    public void onPause() {

        if(!_OverlayList.isEmpty()) {
                _Fragment.dismiss();
        }

        _Resumed = false;
    }

    private final ArrayList<Overlay> _OverlayList = new ArrayList<Overlay>();

    public void addOverlay(Overlay item) {

        // Only the first overlay added while resumed shows the dialog. Overlays added while paused
        // wait for onResume.
        if(_OverlayList.isEmpty() && _Resumed) {

            final FragmentManager fm = _Activity.getFragmentManager();

            _Fragment.show(fm, null);
        }

        _OverlayList.add(item);

        // If the container already exists, the new item catches up at once: it gets its view now,
        // and it is started too if the others already are.
        if (_View != null) {

            item.onCreateView(this, _View);

            if (_OverlayStarted) {

                item.onStart(this);
            }
        }
    }

    public FrameLayout getView() { return _View; }
    private FrameLayout _View;

    public void onClick() {
        // Iterates over a copy, so an item's onClick can add overlays without breaking the loop.
        for(final Overlay item : _OverlayList.toArray(new Overlay[0])) {

            item.onClick();
        }
    }

    private void onFragmentCreateView(FrameLayout view) {
        this._View = view;

        for(final Overlay item : _OverlayList) {

            item.onCreateView(this, _View);
        }

    }

    // XXX check system ui visibility to full screen
    private int _SystemUiVisibility;

    private void onWindowFocusChanged(boolean hasFocus) {

        if(hasFocus) {

            _Fragment.getView().setSystemUiVisibility(_SystemUiVisibility);

        }

    }

    private boolean _OverlayStarted = false;

    /**
     * Ignored unless the host is resumed. _OverlayStarted records whether items were started, so
     * onFragmentStop stops only started items.
     */
    private void onFragmentStart() {
        if(!_Resumed) {

            return;
        }

        _OverlayStarted = true;

        for(final Overlay item : _OverlayList) {

            item.onStart(this);
        }
    }

    private void onFragmentStop() {
        if(!_OverlayStarted) return;


        for(final Overlay item : _OverlayList) {

            item.onStop(this);
        }

        _OverlayStarted = false;
    }

    /**
     * Items get the old container before it is cleared. Overlays added afterwards get no view
     * until the next onFragmentCreateView.
     */
    private void onFragmentDestroyView() {
        for(final Overlay item : _OverlayList) {

            item.onDestroyView(this, _View);
        }

        this._View = null;
    }
}
