/*
 * Keeps at most one overlay per integer id for an activity's tutorial. The first addOverlay for an
 * id builds the overlay through the onCreateOverlay hook, stores it and registers it with the
 * overlay manager; a later call for the same id returns without doing anything.
 */
package com.duanqu.qupai.tutorial;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.duanqu.qupai.widget.overlay.Overlay;
import com.duanqu.qupai.widget.overlay.OverlayManager;

public class Tutorial {




    protected SharedPreferences getPrefs() {
        return _Prefs;
    }
    protected Activity getActivity() {
        return _Activity;
    }

    private OverlayManager _OverlayManager;
    private SharedPreferences _Prefs;
    private Activity _Activity;


    private static final String PREF_SAVE_COMPLETION_TIP = "com.duanqu.qupai.tutorial.RecordTutorial.SAVE_COMPLETION_TIP";

    public Tutorial(
            Activity activity, OverlayManager om,
            SharedPreferences prefs
    ) {

        _Activity = activity;
        _OverlayManager = om;
        _Prefs = prefs;
    }

    /**
     * SparseArray keyed by overlay id, so findOverlay returns null for an id never added.
     */
    private final SparseArray<Overlay> _OverlayList = new SparseArray<Overlay>();

    public void addOverlay(int id) {
        Overlay old = _OverlayList.get(id);
        if(old != null)
            return;

        Overlay item = onCreateOverlay(id);

        _OverlayList.put(id, item);

        _OverlayManager.addOverlay(item);
    }

    public Overlay findOverlay(int id) {
        return _OverlayList.get(id);
    }


    /**
     * Subclasses override this to build the overlay for a given id; this base version returns
     * null.
     */
    protected Overlay onCreateOverlay(int id) {
        return null;
    }

}
