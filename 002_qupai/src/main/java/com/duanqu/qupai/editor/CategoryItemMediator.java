/*
 * View holder for one overlay category row in a RecyclerView. newInstance inflates the row layout
 * through FontUtil, the constructor looks up the title and the two indicator icons, and setData
 * binds a category's name and picks which indicators show. The new icon is always hidden for a
 * locked category, while the lock icon follows isLocked.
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
        View view = FontUtil.applyFontByInflate(parent.getContext()
                , R.layout.item_qupai_editor_diyoverlay_category, parent, false);
        return new CategoryItemMediator(view);
    }

    CategoryItemMediator(View view) {
        super(view);
        category = (TextView) view.findViewById(R.id.diy_group_item_text);
        recommendNew = (ImageView) view.findViewById(R.id.effect_category_item_new);
        recommendLocked = (ImageView) view.findViewById(R.id.effect_category_item_locked);
        // Tagging the root view with its holder lets code that holds only the row view reach this
        // holder and its data.
        view.setTag(this);
    }

    public void setData(DIYOverlayCategory data) {
        Log.d("CATEGORY", "name : " + data.categoryName + "  isnew : " + data.isNewRecommend);

        // The category is kept so getData and the int overload of setShowNewIndicator can read it
        // later.
        this.data = data;
        category.setText(data.categoryName);
        if (!data.isLocked) {
            setShowNewIndicator(data.isNew);
        } else {
            //加锁的表情 上面不显示 new 图标
            setShowNewIndicator(false);
        }
        setShowLockIndicator(data.isLocked);
    }

    /**
     * A positive remaining time shows the new icon; otherwise the category's hasNewFont flag
     * decides, so setData must have run before a zero or negative value is passed.
     */
    public void setShowNewIndicator(int testTimeRemainingTime) {

        if (testTimeRemainingTime > 0) {
            setShowNewIndicator(true);
        } else if (!data.hasNewFont) {
            setShowNewIndicator(false);
        } else {
            setShowNewIndicator(true);
        }

    }

    public void setShowNewIndicator(boolean showNewIndicator) {
        recommendNew.setVisibility(showNewIndicator ? View.VISIBLE : View.GONE);
    }

    public void setShowLockIndicator(boolean showLockIndicator) {
        recommendLocked.setVisibility(showLockIndicator ? View.VISIBLE : View.GONE);
    }


    public DIYOverlayCategory getData() {
        return data;
    }
}
