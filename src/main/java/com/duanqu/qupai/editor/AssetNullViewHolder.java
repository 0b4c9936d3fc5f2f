/*
 * Holder for the item view that EffectListMediator.getNullItemView builds with the given text
 * resource. It tags that view with itself, and onBind sets the view's activated state.
 */
package com.duanqu.qupai.editor;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class AssetNullViewHolder extends RecyclerView.ViewHolder {

    public AssetNullViewHolder(ViewGroup parent, int text_res_id) {
        super(EffectListMediator.getNullItemView(parent, text_res_id));
        itemView.setTag(this);
    }

    public void onBind(boolean activated) {
        itemView.setActivated(activated);
    }
}
