/*
 * Feeds overlay categories from its own list to a horizontal list view. Rows are reused through
 * the CategoryItemMediator stored in each view's tag. setData copies the given items into the
 * internal list and does not notify observers itself.
 */
package com.duanqu.qupai.editor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.duanqu.qupai.bean.DIYOverlayCategory;
import com.duanqu.qupai.widget.android.widget.HListView;

import java.util.ArrayList;
import java.util.List;

class CategoryAdapter extends BaseAdapter {
    List<DIYOverlayCategory> list = new ArrayList<DIYOverlayCategory>();
    private HListView _View;

    public CategoryAdapter(HListView view) {
        this._View = view;
    }

    public List<DIYOverlayCategory> getData() {
        return list;
    }

    public DIYOverlayCategory getCheckedItem() {
        // Subtracts one from the checked position, so checked position 1 returns the first
        // category. It needs a checked position of at least 1.
        return list.get(_View.getCheckedItemPosition() - 1);
    }
    public void setData(List<DIYOverlayCategory> data) {
        list.clear();
        list.addAll(data);
    }
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public DIYOverlayCategory getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are category ids, not positions.
        return getItem(position).categoryId;
    }

    @Override
    public View getView(int position, View convert_view, ViewGroup parent) {
        CategoryItemMediator vh;
        if (convert_view == null) {
            vh = CategoryItemMediator.newInstance(parent);
            convert_view = vh.itemView;
        } else {
            // A recycled view carries its mediator in the tag, which the CategoryItemMediator
            // constructor sets.
            vh = (CategoryItemMediator) convert_view.getTag();
        }
        DIYOverlayCategory item = getItem(position);
        vh.setData(item);
        return convert_view;
    }
}
