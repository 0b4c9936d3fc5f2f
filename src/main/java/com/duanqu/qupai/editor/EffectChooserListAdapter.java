/*
 * Adapts a list of AssetInfo to an AdapterView. Each row's view is built and bound by an
 * AssetItemViewMediator, which is recovered from a recycled view's tag and rebound to the item at
 * the row's position.
 */
package com.duanqu.qupai.editor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.duanqu.qupai.asset.AssetInfo;

import java.util.List;

public class EffectChooserListAdapter extends BaseAdapter {

    private final int _ItemLayout;
    private List<? extends AssetInfo> _Data;
    private AssetItemViewMediator.OnItemDownloadCompletion onCompletion;

    public void setOnCompletionListener(AssetItemViewMediator.OnItemDownloadCompletion l){
        onCompletion = l;
    }

    public EffectChooserListAdapter(int layout){
        _ItemLayout = layout;
    }

    public void setData(List<? extends AssetInfo> data){
        _Data = data;
        notifyDataSetChanged();
    }

    public List<? extends AssetInfo> getData () {
        return _Data;
    }

    @Override
    public int getCount() {
        // Until setData is called the list is treated as empty, which keeps getItem and getView
        // from being reached with null data.
        return _Data == null ? 0 : _Data.size();
    }

    @Override
    public AssetInfo getItem(int position) {
        return _Data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Because hasStableIds returns true, each item's UID has to be unique within the list and
        // fixed for that item.
        return _Data.get(position).getUID();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AssetItemViewMediator mediator;
        // A recycled row is expected to carry its AssetItemViewMediator as its tag.
        if (convertView != null) mediator = (AssetItemViewMediator) convertView.getTag();
        else {
            mediator = new AssetItemViewMediator(parent, _ItemLayout);
            // Title visibility is applied only when a mediator is created, so calling
            // setTitleVisible affects rows built afterwards, not recycled ones.
            mediator.setTitleVisible(_TitleVisible);
        }

        mediator.setData(_Data.get(position));
        // The completion listener is set again on every bind, because a recycled row may have
        // served another item.
        mediator.setOnCompletionListener(onCompletion);

        return mediator.getView();
    }

    private boolean _TitleVisible=true;

    public void setTitleVisible(boolean visible){
        _TitleVisible = visible;
    }
}
