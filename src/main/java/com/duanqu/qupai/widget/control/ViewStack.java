/*
 * Toggles visibility so that only the view at the active index shows. The index is stored apart
 * from the views, so it can be set before they are added.
 */
package com.duanqu.qupai.widget.control;

import android.view.View;

import java.util.ArrayList;

/**
 * Shows one view of a group at a time: the active view is VISIBLE, every other one GONE. Views
 * are indexed in the order they are added; -1 means none is active.
 */
public class ViewStack {

    private final ArrayList<View> _ViewList;

    private int _ActiveIndex = -1;

    /**
     * @param capacity expected number of views
     */
    public ViewStack(int capacity) {
        _ViewList = new ArrayList<View>(capacity);
    }

    public void addView(View view) {
        _ViewList.add(view);
        // A view added at the active index shows at once: after setActiveIndex(1), the first view
        // added is GONE and the second is VISIBLE.
        view.setVisibility(_ViewList.size() - 1 == _ActiveIndex ? View.VISIBLE : View.GONE);
    }

    public int getActiveIndex() {
        return _ActiveIndex;
    }

    public void setActiveIndex(int index) {
        if (index == _ActiveIndex) {
            return;
        }
        // The bounds checks let an index of -1 or one past the views skip the visibility change.
        if (_ActiveIndex >= 0 && _ActiveIndex < _ViewList.size()) {
            _ViewList.get(_ActiveIndex).setVisibility(View.GONE);
        }
        _ActiveIndex = index;
        if (index >= 0 && index < _ViewList.size()) {
            _ViewList.get(index).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Activates the view whose id is id; an id that no view has deactivates all.
     */
    public void setActiveViewID(int id) {
        // If several views share the id, the first one added wins.
        int index = -1;
        for (int i = 0; i < _ViewList.size(); ++i) {
            if (_ViewList.get(i).getId() == id) {
                index = i;
                break;
            }
        }
        setActiveIndex(index);
    }
}
