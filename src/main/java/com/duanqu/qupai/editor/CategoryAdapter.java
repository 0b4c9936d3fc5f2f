/*
 * Backs a RecyclerView of overlay categories, with a fixed header row, the "more" row, ahead of
 * the data rows. An adapter position is a data position shifted by _HeaderList.length, and the
 * lookup methods convert between the two. onClick asks the optional listener and, unless it
 * returns false, makes the clicked row the single active row; setActiveDataItem does the same from
 * a group id. Only the rows whose active state changes are redrawn.
 */
package com.duanqu.qupai.editor;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.duanqu.qupai.asset.AssetGroup;
import com.duanqu.qupai.bean.DIYOverlayCategory;

import java.util.ArrayList;
import java.util.List;

class CategoryAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener{
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_MORE = 1;

    /**
     * Returned when no group matches. Adding the one header turns it into adapter position 0, the
     * header row.
     */
    private static final int NULL_DATA_POSITION = -1;

    List<AssetGroup> list = new ArrayList<>();

    public List<AssetGroup> getData() {
        return list;
    }

    /**
     * The groups are copied into the adapter's own list, so later changes to the caller's list
     * have no effect here. The active position is left as it was.
     */
    public void setData(List<? extends AssetGroup> data) {
        list.clear();
        list.addAll(data);
        notifyDataSetChanged();
    }

    public DIYOverlayCategory getItem(int position) {
        // Header rows give null. Data rows are cast to DIYOverlayCategory, so the bound groups
        // must be of that type; with one header, position 3 reads list index 2.
        int pos = position - _HeaderList.length;
        if(pos < 0)
            return null;
        AssetGroup value = list.get(pos);
        return (DIYOverlayCategory) value;
    }

    public long getItemId(int position) {
        if (position < _HeaderList.length)
            return -1;
        AssetGroup value = list.get(position - _HeaderList.length);
        return value.getGroupId();
    }

    public int getItemCount() {
        return list.size() + _HeaderList.length;
    }

    @Override
    public int getItemViewType(final int position) {
        if(position < _HeaderList.length){
            // A header's view type is the value stored in _HeaderList, so the single header is
            // created as a CatrgoryMoreViewHolder.
            return _HeaderList[position];
        }
        return VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case VIEW_TYPE_ITEM: {
                holder = CategoryItemMediator.newInstance(parent);
                // Both holder types tag their itemView with themselves, which onClick needs to
                // recover the holder.
                holder.itemView.setOnClickListener(this);
            }
                break;
            case VIEW_TYPE_MORE: {
                holder = new CatrgoryMoreViewHolder(parent);
                holder.itemView.setOnClickListener(this);
            }
                break;

            default:
                return null;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        boolean active = (activeAdapterPosition == position);

        if (position < _HeaderList.length) {
            switch (_HeaderList[position]) {
                default:
                    break;
            }
        }
        else {
            ((CategoryItemMediator) holder).onBind(getItem(position), active);
        }
    }

    private final int[] _HeaderList;

    public CategoryAdapter(){
        _HeaderList = new int[]{VIEW_TYPE_MORE};
    }

    private OnItemClickListener onItemClickListener;

    @Override
    public void onClick(View v) {
        RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) v.getTag();
        // The holder comes from the tag set by CategoryItemMediator or CatrgoryMoreViewHolder.
        final int adapter_pos = holder.getAdapterPosition();

        if (onItemClickListener != null) {
            Log.d("active","onItemClick");
            // A listener that returns false cancels the activation; with no listener, every click
            // activates the row.
            if(!onItemClickListener.onItemClick(CategoryAdapter.this, adapter_pos))
            {
                Log.d("active","onItemClick1");
                return;
            }
        }

        setActiveAdapterItem(adapter_pos);
    }

    public int findDataPosition(long uid) {
        final int count = list.size();
        for (int i = 0; i < count; ++i) {
            AssetGroup item = list.get(i);
            if (item.getGroupId() == uid)
                return i;
        }
        return NULL_DATA_POSITION;
    }

    public int findAdapterPosition(int groupId) {
        // An unknown id gives -1 + 1 = 0, the header position.
        return findDataPosition(groupId) + _HeaderList.length;
    }

    public int setActiveDataItem(AssetGroup group) {
        // A null group is looked up as id 0.
        return setActiveDataItem(null == group ? 0 : group.getGroupId());
    }

    public int setActiveDataItem(long uid) {
        // Example: a group at list index 2 becomes adapter position 3; an unknown uid becomes 0,
        // the header.
        int data_pos = findDataPosition(uid);
        int adapter_pos = data_pos + _HeaderList.length;
        setActiveAdapterItem(adapter_pos);
        return adapter_pos;
    }

    /**
     * 没处于选中 item, activeAdapterPosition=0
     */
    private int activeAdapterPosition = 0;

    int getActiveAdapterPosition() {
        return activeAdapterPosition;
    }

    public void setActiveAdapterItem(int pos) {
        int oldPos = activeAdapterPosition;
        // Re-selecting the same row does nothing. Otherwise both the new and the old row are
        // redrawn so their activated state swaps.
        if(oldPos == pos)
            return;

        activeAdapterPosition = pos;

        notifyItemChanged(pos);
        notifyItemChanged(oldPos);
    }

    public interface OnItemClickListener {
        boolean onItemClick(CategoryAdapter adapter, int adapter_position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }
}
