/*
 * Base for tutorial overlays. getOnce keeps a per-key "first time" flag in SharedPreferences, and
 * addOverlayOnce uses that flag to decide whether to create an overlay. Overlays come from
 * onCreateOverlay, are kept in a SparseArray by id, and are handed to the OverlayManager.
 * removeOverlay drops an overlay from both places. onCreateOverlay returns null here; subclasses
 * override it to build the overlay for an id.
 */
package com.duanqu.qupai.tutorial;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.duanqu.qupai.utils.Assert;
import com.duanqu.qupai.widget.overlay.Overlay;
import com.duanqu.qupai.widget.overlay.OverlayManager;

/*
  Tutorial 教学用基础类.
 */
public class Tutorial {

    private static final String PREF_SAVE_COMPLETION_TIP = "com.duanqu.qupai.tutorial.RecordTutorial.SAVE_COMPLETION_TIP";

    private SharedPreferences _Prefs;

    /*
      @see getActivity
     */
    private Activity   _Activity;
    private OverlayManager _OverlayManager;


    protected SharedPreferences getPrefs(){ return _Prefs; }

    protected Activity getActivity(){ return _Activity; }

    public Tutorial(Activity activity, OverlayManager om, SharedPreferences prefs) {
        this._Activity = activity;
        this._OverlayManager = om;
        this._Prefs = prefs;
    }
    /*
      获取指定的键值对应的布尔值. 并把该值置 false，以实现每个键值只能返回一次 true.
      @param key 被获取的键值.
      @return 如果该 key 是第一次被获取，则端true，否则返回 flase
     */
    public boolean getOnce(String key){
        // A missing key counts as true. The first call for any key returns true and stores false,
        // and later calls return false. commit() writes synchronously before the method returns.
        boolean value = _Prefs.getBoolean(key, true);
        if(value){
            _Prefs.edit()
                    .putBoolean(key, false)
                    .commit();
        }
        return value;
    }

    /*可添加自定义的教学浮层.*/
    private final SparseArray<Overlay> _OverlayList = new SparseArray<Overlay>();

    /*
      如果 key 允许打开新的浮层，则添加一个新的浮层.
     */
    public void addOverlayOnce(String key, int id){
        // 如果是第一次打开则可以创建，储存到 _OverlayList
        if(getOnce(key) || key.equals(PREF_SAVE_COMPLETION_TIP)){
            // Reached on a key's first use, or on every call for PREF_SAVE_COMPLETION_TIP. getOnce
            // is evaluated first, so that key is also marked as used on its first call.
            Assert.assertNull(_OverlayList.get(id));
            addOverlay(id);
        }
    }
    public void addOverlay(int id) {

        Overlay old = _OverlayList.get(id);

        // An id that is already listed is left as it is, so repeated calls create at most one
        // overlay per id.
        if (old != null) {
            return;
        }

        Overlay item = onCreateOverlay(id);

        _OverlayList.put(id, item);

        _OverlayManager.addOverlay(item);
    }

    public Overlay findOverlay(int id) {

        return _OverlayList.get(id);
    }

    /*
      removes the overlay with id of which from the overlay manager.
     */
    public void removeOverlay(int id) {

        Overlay item = _OverlayList.get(id);

        // Unknown ids are ignored, so removing twice is harmless.
        if (item == null) {
            return;
        }

        _OverlayList.remove(id);

        _OverlayManager.removeOverlay(item);
    }

    protected Overlay onCreateOverlay(int id) {
        return null;
    }

}
