/*
 * Header holder for the category list. It inflates the "more" layout with the app font and tags
 * its view with itself so CategoryAdapter.onClick can find the holder.
 */
package com.duanqu.qupai.editor;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.utils.FontUtil;

public class CatrgoryMoreViewHolder extends RecyclerView.ViewHolder{


    public CatrgoryMoreViewHolder(ViewGroup parent) {
        super(FontUtil.applyFontByInflate(parent.getContext(), R.layout
                .item_header_qupai_editor_diyoverlay_category_more, parent, false));

        itemView.setTag(this);
    }



    public void onBind(final boolean active) {

        itemView.setActivated(active);
    }
}
