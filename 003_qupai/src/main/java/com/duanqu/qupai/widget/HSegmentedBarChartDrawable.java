/*
 * Draws a row of child drawables side by side across its bounds, each as wide as its weight's
 * share of the adapter's weight sum. setAdapter must be called before the first draw.
 */
package com.duanqu.qupai.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draw the basic segmented bar chart.
 * The segments should fill the full widths.
 */
public class HSegmentedBarChartDrawable extends Drawable {

    public void setAdapter(ChartAdapter adapter) {
        this._Adapter = adapter;
    }

    private ChartAdapter _Adapter;

    public static final int KEY_WEIGHT_SUM = 0;

    public static final int KEY_WEIGHT = 2;

    private final Rect _Rect = new Rect();

    @Override
    public void draw(Canvas canvas) {
        final Rect r = getBounds();

        // Pixels per unit of weight. For example, bounds 300 px wide with a sum of 6 give 50 px
        // per unit, so weights 1, 2 and 3 span 0–50, 50–150 and 150–300.
        final float w2px = (float)r.width() / _Adapter.getFloat(KEY_WEIGHT_SUM);

        float left = r.left;
        final int count = _Adapter.getCount();
        for(int i = 0; i < count; ++i) {
            final float w = _Adapter.getFloat(i, KEY_WEIGHT);
            final float right = left + w * w2px;
            // Only the rect edges are truncated to int; left carries the float, so rounding does
            // not build up across segments.
            _Rect.set((int)left, r.top, (int)right, r.bottom);

            final Drawable drawable = _Adapter.getDrawable(i);

            drawable.setBounds(_Rect);
            drawable.draw(canvas);

            left = right;
        }
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }

}
