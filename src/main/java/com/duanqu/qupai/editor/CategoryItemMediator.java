/*
 * ViewHolder for one category row. It inflates the row layout with the app font and binds a
 * category's name, "new" badge and lock badge. The row is marked activated when it is the
 * adapter's active position, and tagging the view with the holder lets the adapter's click handler
 * find it.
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

    static CategoryItemMediator newInstance(ViewGroup parent) {
        final View view = FontUtil.applyFontByInflate(parent.getContext(), R.layout.item_qupai_editor_diyoverlay_category, parent, false);
        return new CategoryItemMediator(view);
    }

    private final TextView category;
    private final ImageView recommendNew;
    private final ImageView recommendLocked;
    private DIYOverlayCategory data;

    CategoryItemMediator(View view) {
        super(view);

        category = (TextView) view.findViewById(R.id.diy_group_item_text);
        recommendNew = (ImageView) view.findViewById(R.id.effect_category_item_new);
        recommendLocked = (ImageView) view.findViewById(R.id.effect_category_item_locked);

        view.setTag(this);
    }

    public void setData(final DIYOverlayCategory data) {
        Log.d("CATEGORY", "name : " + data.categoryName + "  isnew : " + data.isNewRecommend);
        this.data = data;

        category.setText(data.categoryName);

        // Locked categories always hide the "new" badge; unlocked ones pass isNew to the matching
        // setShowNewIndicator overload.
        if (!data.isLocked) {
            setShowNewIndicator(data.isNew);
        }else{
            setShowNewIndicator(false);
        }
        setShowLockIndicator(data.isLocked);

    }
    /**
     * Shows the badge when newCount is above zero or the bound category has hasNewFont. It reads
     * data, so setData must run first.
     */
    public void setShowNewIndicator(int newCount) {
        if (newCount > 0) {
            setShowNewIndicator(true);
        } else if (data.hasNewFont) {
            setShowNewIndicator(true);
        }else{
            setShowNewIndicator(false);
        }
    }
    /**
     * Binds the category, then sets the activated state that the adapter computed from its active
     * position.
     */
    public void onBind(DIYOverlayCategory info, boolean active) {
        setData(info);
        itemView.setActivated(active);
    }

    public void setShowNewIndicator(boolean value) {
        recommendNew.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    public void setShowLockIndicator(boolean isLocked) {
        recommendLocked.setVisibility(isLocked ? View.VISIBLE : View.GONE);
    }

    public DIYOverlayCategory getData() {
        return data;
    }
}
