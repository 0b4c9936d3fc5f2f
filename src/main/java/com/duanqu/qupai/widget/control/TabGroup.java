/*
 * Keeps a row of views in step with one checked index. Each view added gets a click listener that
 * calls setCheckedIndex with its position. That call unmarks the old view, marks the new one and
 * then tells the single listener. The index is held apart from the views, so it may be set before
 * they are added or point past them.
 */
package com.duanqu.qupai.widget.control;

import android.view.View;
import android.widget.Checkable;

import java.util.ArrayList;

/**
 * A group of tab views of which at most one is checked. Clicking a tab checks it. The checked
 * tab is shown checked (Checkable views) or activated (other views). -1 means no tab is checked.
 */
public class TabGroup {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(TabGroup group, int checkedIndex);
    }

    private final ArrayList<View> _ViewList = new ArrayList<View>();

    private int _CheckedIndex = -1;

    private OnCheckedChangeListener _Listener;

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        _Listener = listener;
    }

    public void addView(View view) {
        final int index = _ViewList.size();
        _ViewList.add(view);
        // A view added at an index that was checked earlier shows checked at once: after
        // setCheckedIndex(2), the third view added is marked.
        setViewChecked(view, index == _CheckedIndex);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCheckedIndex(index);
            }
        });
    }

    public View getView(int index) {
        return _ViewList.get(index);
    }

    public int getCheckedIndex() {
        return _CheckedIndex;
    }

    /**
     * Checking the tab that is already checked changes nothing and tells no listener.
     */
    public void setCheckedIndex(int index) {
        if (index == _CheckedIndex) {
            return;
        }
        // The bounds checks let the index be -1 or beyond the views added so far without touching
        // a view.
        if (_CheckedIndex >= 0 && _CheckedIndex < _ViewList.size()) {
            setViewChecked(_ViewList.get(_CheckedIndex), false);
        }
        _CheckedIndex = index;
        if (index >= 0 && index < _ViewList.size()) {
            setViewChecked(_ViewList.get(index), true);
        }
        // The listener hears every real change, including one to -1 or to an index with no view,
        // and only after the views are updated.
        if (_Listener != null) {
            _Listener.onCheckedChanged(this, index);
        }
    }

    private static void setViewChecked(View view, boolean checked) {
        if (view instanceof Checkable) {
            ((Checkable) view).setChecked(checked);
        } else {
            view.setActivated(checked);
        }
    }
}
