/*
 * Holds the views of one overlay category row: its name, a "new" badge and a lock badge.
 * newInstance inflates the row layout through FontUtil, and the constructor stores the holder as
 * the view's tag so CategoryAdapter can read it back when reusing rows. setData fills the text and
 * badges from a DIYOverlayCategory and keeps that category for getData.
 */
package com.duanqu.qupai.editor;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.duanqu.qupai.bean.DIYOverlayCategory;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.utils.FontUtil;

final class CategoryItemMediator extends RecyclerView.ViewHolder {
    private final TextView category;
    private final ImageView recommendNew;
    private final ImageView recommendLocked;
    private DIYOverlayCategory data;

    static CategoryItemMediator newInstance(ViewGroup parent) {
        View view=FontUtil.applyFontByInflate(parent.getContext(), R.layout.item_qupai_editor_diyoverlay_category, parent, false);
        return new CategoryItemMediator(view);
    }

    CategoryItemMediator(View itemView) {
        super(itemView);
        category = (TextView) itemView.findViewById(R.id.diy_group_item_text);
        recommendNew = (ImageView) itemView.findViewById(R.id.effect_category_item_new);
        recommendLocked = (ImageView) itemView.findViewById(R.id.effect_category_item_locked);
        // Tagging the view with its holder lets a recycled row hand it back without calling
        // findViewById again.
        itemView.setTag(this);
    }

    public void setData(DIYOverlayCategory data) {
        Log.d("CATEGORY","name : "+data.categoryName +"  isnew : "+data.isNewRecommend);
        this.data = data;
        category.setText(data.categoryName);
        // A locked category never shows the new badge, whatever isNew says; only the lock badge
        // appears.
        if(!data.isLocked)
            setShowNewIndicator(data.isNew);
        else
            setShowNewIndicator(false);
        setShowLockIndicator(data.isLocked);
    }

    public void setShowNewIndicator(int count) {
        // Any positive count shows the badge; zero or a negative count hides it.
        if (count > 0) {
            setShowNewIndicator(true);
        } else {
            setShowNewIndicator(false);
        }
    }

    public void setShowNewIndicator(boolean show) {
        // GONE also gives up the badge's layout space instead of leaving a blank gap.
        recommendNew.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    public void setShowLockIndicator(boolean show) {
        recommendLocked.setVisibility(show ? View.VISIBLE : View.GONE);
    }


    public DIYOverlayCategory getData() {
        return data;
    }
}
