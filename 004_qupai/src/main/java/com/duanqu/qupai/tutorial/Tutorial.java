/*
 * Shows tutorial overlays, each keyed by an integer id, through an overlay manager. A subclass
 * builds each overlay in onCreateOverlay. Boolean preference flags make an overlay appear only the
 * first time it is requested. The local sparse array records which overlays are currently shown,
 * so adding and removing stay in step with the manager.
 */
package com.duanqu.qupai.tutorial;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.duanqu.qupai.utils.Assert;
import com.duanqu.qupai.widget.overlay.Overlay;
import com.duanqu.qupai.widget.overlay.OverlayManager;

public class Tutorial {
    private SharedPreferences _Prefs;
    private OverlayManager _OverlayManager;
    private Activity _Activity;

    protected Activity getActivity(){
        return _Activity;
    }

    public Tutorial(Activity activity, OverlayManager om, SharedPreferences prefs){
        _Activity = activity;
        _OverlayManager = om;
        _Prefs = prefs;
    }

    /**
     * A missing flag reads as true, so the first call returns true and then stores false. Every
     * later call returns false. commit writes synchronously, so the flag is saved before the
     * overlay is shown.
     */
    public boolean getOnce(String flag){
        boolean value = _Prefs.getBoolean(flag, true);

        if(value){
            _Prefs.edit().putBoolean(flag, false).commit();
        }

        return value;
    }

    private final SparseArray<Overlay> _OverlayList = new SparseArray<Overlay>();

    /**
     * Once the flag has been consumed, the overlay for this id is expected not to be showing
     * already.
     */
    public void addOverlayOnce(String flag, int id){
        if(!getOnce(flag)){
            return;
        }

        Assert.assertNull(_OverlayList.get(id));

        addOverlay(id);
    }

    /**
     * Adding is idempotent per id: an overlay that is already showing is left in place rather than
     * created again.
     */
    public void addOverlay(int id){
        Overlay old = _OverlayList.get(id);
        if(old != null){
            return;
        }
        Overlay item = onCreateOverlay(id);
        _OverlayList.put(id, item);
        _OverlayManager.addOverlay(item);
    }

    public Overlay findOverlay(int id){
        return _OverlayList.get(id);
    }

    public void removeOverlay(int id){
        Overlay item = _OverlayList.get(id);
        if(item != null) {
            _OverlayList.remove(id);
            _OverlayManager.removeOverlay(item);
        }
    }

    protected Overlay onCreateOverlay(int id){
        return null;
    }
}
