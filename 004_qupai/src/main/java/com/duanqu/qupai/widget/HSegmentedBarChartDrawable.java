package com.duanqu.qupai.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a horizontal bar cut into segments side by side, one per adapter item. Each segment is the
 * adapter's drawable, and its width is its share of the total weight.
 */
public class HSegmentedBarChartDrawable extends Drawable {

    /**
     * The weight sum is read through getFloat(key) and each item's weight through getFloat(pos,
     * key).
     */
    public  static final int
        KEY_WEIGHT_SUM = 0
    ,   KEY_WEIGHT = 2
    ;

    public void setAdapter(ChartAdapter adapter) {
        _Adapter = adapter;
    }

    private final Rect _Rect = new Rect();

    @Override
    public void draw(Canvas canvas) {
        final Rect rect = getBounds();

        // Converts weight to pixels. For example, width 300 with sum 3 gives 100 px per unit, so
        // weights 1 and 2 cover 0 to 100 and 100 to 300.
        final float
            w2px = rect.width() / _Adapter.getFloat(KEY_WEIGHT_SUM);

        float from = rect.left;

        final int cnt = _Adapter.getCount();

        for(int i = 0; i < cnt; ++i) {
            float weight = _Adapter.getFloat(i, KEY_WEIGHT);
            float to = from + weight * w2px;

            // The float edges are cut to ints here, while from carries the unrounded value
            // forward, so rounding errors do not build up across segments.
            _Rect.set((int)from, rect.top, (int) to, rect.bottom);

            final Drawable dr = _Adapter.getDrawable(i);

            dr.setBounds(_Rect);

            dr.draw(canvas);

            from = to;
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

    private ChartAdapter _Adapter;
}
