/*
 * Lists asset entries in an AdapterView, binding each row through an AssetItemViewMediator that is
 * read back from a recycled row view's tag or built for a new row. Callers supply the data and the
 * two listeners. Each getView call pushes the current item and both listeners into the mediator,
 * so a reused row never keeps an earlier binding.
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

    private final AssetDownloadManagerImpl _Downloader;

    private AssetItemViewMediator.OnItemDownloadCompletion onCompletion;
    private AssetItemViewMediator.OnFontUnlockClickListener onFontUnlockClickListener;

    public void setOnCompletionListener(AssetItemViewMediator.OnItemDownloadCompletion l) {
        onCompletion = l;
    }

    public void setOnFontUnlockClickListener(AssetItemViewMediator.OnFontUnlockClickListener onFontUnlockClickListener) {
        this.onFontUnlockClickListener = onFontUnlockClickListener;
    }

    public EffectChooserListAdapter(int layout, AssetDownloadManagerImpl downloader){
        _ItemLayout = layout;
        _Downloader = downloader;
    }

    public void setData(List<? extends AssetInfo> data) {
        _Data = data;
        notifyDataSetChanged();
    }

    public List<? extends AssetInfo> getData(){
        return _Data;
    }
    
    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be attached before setData is called.
        return _Data == null ? 0 : _Data.size();
    }

    @Override
    public AssetInfo getItem(int i) {
        return _Data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are the asset UIDs rather than positions, which is what hasStableIds below relies
        // on.
        return _Data.get(i).getUID();
    }

    @Override
    public boolean hasStableIds(){
        return true;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        AssetItemViewMediator mediator;
        if(view != null){
            mediator  = (AssetItemViewMediator) view.getTag();
        }else{
            mediator = new AssetItemViewMediator(viewGroup, _ItemLayout, null, null);

            // Title visibility is applied only when a mediator is first built, so calling
            // setTitleVisible after rows exist affects only rows created later.
            mediator.setTitleVisible(_TitleVisible);
        }




        mediator.setData(_Data.get(i));

        // Listeners are assigned again on every bind because a recycled mediator may still hold
        // the ones from its previous row.
        mediator.setOnCompletionListener(onCompletion);
        mediator.setOnFontUnlockClickListener(onFontUnlockClickListener);

        return mediator.getView();
    }

    private boolean _TitleVisible = true;

    public void setTitleVisible(boolean visible) {
        _TitleVisible = visible;
    }

}
