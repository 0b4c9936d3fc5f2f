/*
 * Feeds a RecyclerView with asset rows placed behind header rows that are fixed at construction:
 * the download button when one is given, then the "none" row. Item rows get the adapter's download
 * manager and listeners when they are made. Every tap comes back to onClick, which asks the
 * item-click listener and then moves the single active position. The active position is an adapter
 * position, so it counts the headers and is -1 when nothing is active. setActiveAdapterItem
 * rebinds the old and the new row, so only one view is activated at a time.
 */
package com.duanqu.qupai.editor;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.duanqu.qupai.asset.AbstractDownloadManager;
import com.duanqu.qupai.asset.AssetID;
import com.duanqu.qupai.asset.AssetInfo;
import com.duanqu.qupai.recorder.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of assets whose adapter positions start with up to two fixed rows: the download button
 * (opens the kind's download page) and the "none" item (getItem gives null for it); data index =
 * adapter position - header count. One item at a time is active.
 */
public class AssetListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener {

    /**
     * Header view types sit in _HeaderList in display order; every position after them is
     * VIEW_TYPE_ITEM.
     */
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_DOWNLOAD = 1;
    private static final int VIEW_TYPE_NULL = 2;

    public interface OnItemClickListener {
        /**
         * False keeps the active item.
         */
        boolean onItemClick(AssetListAdapter adapter, int adapter_position);
    }

    /**
     * With the download button (when not null) and the "none" item.
     */
    public AssetListAdapter(EffectDownloadButtonMediator download_item) {
        this(download_item, null, R.layout.item_qupai_editor_asset, true);
    }

    /**
     * No download button; the "none" row only when has_null_item is true.
     */
    public AssetListAdapter(AbstractDownloadManager download_manager, boolean has_null_item) {
        this(null, download_manager, R.layout.item_qupai_editor_asset, has_null_item);
    }

    /**
     * Custom item layout and no header rows, so adapter and data positions are the same.
     */
    public AssetListAdapter(int item_layout, AbstractDownloadManager download_manager) {
        this(null, download_manager, item_layout, false);
    }

    /**
     * @param download_manager downloads the items that are not here yet; null: no download
     * buttons
     */
    public AssetListAdapter(EffectDownloadButtonMediator download_item,
                            AbstractDownloadManager download_manager,
                            int item_layout,
                            boolean has_null_item) {
        _DownloadItem = download_item;
        _DownloadManager = download_manager;
        _ItemLayout = item_layout;

        // Order matters: the download button takes position 0 and the "none" row follows. With
        // both present _HeaderList is {1, 2}, so data index 0 is adapter position 2.
        ArrayList<Integer> headers = new ArrayList<>();
        if (download_item != null) {
            headers.add(VIEW_TYPE_DOWNLOAD);
        }
        if (has_null_item) {
            headers.add(VIEW_TYPE_NULL);
        }
        _HeaderList = new int[headers.size()];
        for (int i = 0; i < _HeaderList.length; i++) {
            _HeaderList[i] = headers.get(i);
        }
    }

    public void setData(List<? extends AssetInfo> data) {
        // The items are copied into the adapter's own list; the active position is kept as it was.
        _Data.clear();
        _Data.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Null for the download button and the "none" item.
     */
    public AssetInfo getItem(int adapter_position) {
        // With two headers, position 1 gives -1 and so null, and position 2 gives data index 0.
        int pos = adapter_position - _HeaderList.length;
        if (pos < 0 || pos >= _Data.size()) {
            return null;
        }
        return _Data.get(pos);
    }

    @Override
    public int getItemCount() {
        return _Data.size() + _HeaderList.length;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < _HeaderList.length) {
            return _HeaderList[position];
        }
        return VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_DOWNLOAD:
                // Returns the one holder handed to the constructor; there is only one such row.
                return _DownloadItem;
            case VIEW_TYPE_NULL: {
                // _NullTitle is read when this row is made, so setNullTitle has to come before the
                // list first lays out.
                AssetNullViewHolder holder = new AssetNullViewHolder(parent, _NullTitle);
                holder.itemView.setOnClickListener(this);
                return holder;
            }
            default: {
                AssetItemViewMediator holder = new AssetItemViewMediator(parent, _ItemLayout);
                // The manager, listeners and title visibility are copied into each holder as it is
                // made, so setting them on the adapter later doesn't reach rows that already
                // exist.
                holder.setDownloadManager(_DownloadManager);
                holder.setTitleVisible(_TitleVisible);
                holder.setOnCompletionListener(_OnCompletion);
                holder.setOnFontUnlockClickListener(_OnFontUnlock);
                holder.setOnClickListener(this);
                return holder;
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        boolean active = position == _ActiveAdapterPosition;
        switch (getItemViewType(position)) {
            case VIEW_TYPE_DOWNLOAD:
                // The download button has nothing to bind and no active look.
                break;
            case VIEW_TYPE_NULL:
                ((AssetNullViewHolder) holder).onBind(active);
                break;
            default: {
                AssetItemViewMediator mediator = (AssetItemViewMediator) holder;
                mediator.setData(getItem(position));
                // Activated is set on every bind, so a recycled view never keeps another row's
                // state.
                mediator.getView().setActivated(active);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // every row keeps its holder as its tag
        RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) v.getTag();
        // NO_POSITION means the row is leaving or the data just changed, so the tap is dropped.
        int adapter_pos = holder.getAdapterPosition();
        if (adapter_pos == RecyclerView.NO_POSITION) {
            return;
        }
        // The listener sees the position first; returning false leaves the active row as it was.
        if (_OnItemClickListener != null && !_OnItemClickListener.onItemClick(this, adapter_pos)) {
            return;
        }
        setActiveAdapterItem(adapter_pos);
    }

    /**
     * -1 when the asset is not in the list.
     */
    public int findAdapterPosition(long uid) {
        // Linear search by uid; the result adds the header offset, so data index 3 with one header
        // gives 4.
        for (int i = 0; i < _Data.size(); i++) {
            if (_Data.get(i).getUID() == uid) {
                return i + _HeaderList.length;
            }
        }
        return -1;
    }

    public int findAdapterPosition(AssetID asset_id) {
        return findAdapterPosition(asset_id.getUID());
    }

    /**
     * Null activates the "none" item. Gives the adapter position, -1 when the asset is not in
     * the list.
     */
    public int setActiveDataItem(AssetID asset_id) {
        // A null asset with no "none" row gives -1, which clears the active row.
        int pos = asset_id == null ? getNullItemPosition() : findAdapterPosition(asset_id);
        setActiveAdapterItem(pos);
        return pos;
    }

    public int setActiveDataItem(AssetInfo asset) {
        return setActiveDataItem(asset == null ? null : asset.getAssetID());
    }

    /**
     * -1 when the adapter was built without the "none" row.
     */
    private int getNullItemPosition() {
        for (int i = 0; i < _HeaderList.length; i++) {
            if (_HeaderList[i] == VIEW_TYPE_NULL) {
                return i;
            }
        }
        return -1;
    }

    /**
     * -1 when none is active.
     */
    public int getActiveAdapterPosition() {
        return _ActiveAdapterPosition;
    }

    /**
     * Rebinds the new and the old row so that only one shows active.
     */
    private void setActiveAdapterItem(int pos) {
        int old_pos = _ActiveAdapterPosition;
        // The same position needs no rebind.
        if (old_pos == pos) {
            return;
        }
        _ActiveAdapterPosition = pos;
        // A negative position stands for "nothing active" and has no row to rebind.
        if (pos >= 0) {
            notifyItemChanged(pos);
        }
        if (old_pos >= 0) {
            notifyItemChanged(old_pos);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        _OnItemClickListener = listener;
    }

    public void setNullTitle(int text_res_id) {
        _NullTitle = text_res_id;
    }

    /**
     * Applies to the rows made from then on.
     */
    public void setTitleVisible(boolean visible) {
        _TitleVisible = visible;
    }

    public void setOnCompletionListener(AssetItemViewMediator.OnItemDownloadCompletion listener) {
        _OnCompletion = listener;
    }

    public void setOnFontUnlockClickListener(AssetItemViewMediator.OnFontUnlockClickListener listener) {
        _OnFontUnlock = listener;
    }

    private final EffectDownloadButtonMediator _DownloadItem;
    private final AbstractDownloadManager _DownloadManager;
    private final int _ItemLayout;
    private final int[] _HeaderList;

    private final ArrayList<AssetInfo> _Data = new ArrayList<>();

    /**
     * Adapter position of the active row, headers included.
     */
    private int _ActiveAdapterPosition = -1;
    private int _NullTitle;
    /**
     * Rows show titles unless this is turned off before they are made.
     */
    private boolean _TitleVisible = true;

    private OnItemClickListener _OnItemClickListener;
    private AssetItemViewMediator.OnItemDownloadCompletion _OnCompletion;
    private AssetItemViewMediator.OnFontUnlockClickListener _OnFontUnlock;
}
