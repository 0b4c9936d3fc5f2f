/*
 * Holds the item click listener and the optional empty view for a row of adapter items. Subclasses
 * supply the adapter and call performItemClick on a tap and updateEmptyStatus whenever the adapter
 * or its data changes.
 */
package com.duanqu.qupai.widget.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Adapter;

import com.duanqu.qupai.widget.android.view.ViewGroup;

/**
 * A view whose children come from an Adapter, laid out in a row (see HListView). It reports item
 * clicks and shows its empty view in its place while the adapter has no item.
 */
public abstract class HAdapterView<T extends Adapter> extends ViewGroup {

    public interface OnItemClickListener {
        /**
         * @param parent   the view that was clicked in
         * @param view     the item's view
         * @param position the item's position in the adapter
         * @param id       the item's row id
         */
        void onItemClick(HAdapterView<?> parent, View view, int position, long id);
    }

    public static final int INVALID_POSITION = -1;

    public HAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HAdapterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    private OnItemClickListener _OnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        _OnItemClickListener = listener;
    }

    /**
     * @return true when a listener was told
     */
    public boolean performItemClick(View view, int position, long id) {
        // With no listener there is no click sound either. A subclass may still act before calling
        // this; HListView checks the item first.
        if (_OnItemClickListener == null) {
            return false;
        }
        // The sound plays before the listener runs.
        playSoundEffect(SoundEffectConstants.CLICK);
        _OnItemClickListener.onItemClick(this, view, position, id);
        return true;
    }

    private View _EmptyView;

    /**
     * The empty view takes this view's place (this view goes GONE) while the adapter is empty.
     */
    public void setEmptyView(View view) {
        _EmptyView = view;
        final T adapter = getAdapter();
        // A null adapter counts as empty.
        updateEmptyStatus(adapter == null || adapter.isEmpty());
    }

    protected void updateEmptyStatus(boolean empty) {
        // Without an empty view this view always stays visible, even when the adapter is empty.
        if (empty && _EmptyView != null) {
            _EmptyView.setVisibility(View.VISIBLE);
            setVisibility(View.GONE);
        } else {
            if (_EmptyView != null) {
                _EmptyView.setVisibility(View.GONE);
            }
            setVisibility(View.VISIBLE);
        }
    }
}
