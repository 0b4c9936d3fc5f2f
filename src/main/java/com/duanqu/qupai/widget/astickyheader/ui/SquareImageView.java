/*
 * Makes an ImageView square by forcing its measured height to equal whatever width the normal
 * measurement produced.
 */
package com.duanqu.qupai.widget.astickyheader.ui;

import android.content.Context;
import android.widget.ImageView;

/**
 * An image view as tall as it is wide.
 */
public class SquareImageView extends ImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = getMeasuredWidth();
        // For example, a view measured 120 wide by 80 tall reports 120 by 120.
        setMeasuredDimension(width, width);
    }
}
