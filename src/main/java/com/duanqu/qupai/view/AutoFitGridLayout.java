/*
 * Chooses the GridLayout column count from the available width and the first child's measured
 * width, and centers the columns by splitting the leftover width into equal left and right
 * padding. onMeasure measures the grid once so the first child has a width, updates the count, and
 * measures again only if the count changed. onLayout repeats the update with the final width.
 */
package com.duanqu.qupai.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AutoFitGridLayout extends GridLayout {

    public AutoFitGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AutoFitGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoFitGridLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        boolean remeasure = false;
        // An UNSPECIFIED width gives no usable size, so the column count is left as it is.
        switch (MeasureSpec.getMode(widthSpec)) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
                final int width = MeasureSpec.getSize(widthSpec);
                remeasure = updateColumnCount(width);
                break;
        }
        if (remeasure) {
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    /**
     * Returns true only when the column count was changed. Nothing changes while the first child
     * has no measured width, or when not even one child fits the width.
     */
    private boolean updateColumnCount(final int width) {
        if (0 == getChildCount()) {
            return false;
        }

        final View child = getChildAt(0);
        final int child_width = child.getMeasuredWidth();
        if (child_width <= 0) {
            return false;
        }
        // Every column is assumed to be as wide as the first child; e.g. width 1000 and child
        // width 300 give 3 columns and (1000 - 900) / 2 = 50 px of padding on each side. Any
        // earlier left and right padding is replaced.
        final int col_count = width / child_width;
        if( col_count < 1 || getColumnCount() == col_count){
            return false;
        }

        final int padding = (width - child_width * col_count) / 2;
        final int padding_top = getPaddingTop();
        final int padding_bottom = getPaddingBottom();
        this.setPadding(padding, padding_top, padding, padding_bottom);
        this.setColumnCount(col_count);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        updateColumnCount(right - left);
        super.onLayout(changed, left, top, right, bottom);
    }
}
