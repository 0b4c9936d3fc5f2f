/*
 * Draws a horizontal bar split into side-by-side segments, one per adapter item. Each item's
 * drawable gets a width proportional to its weight divided by the total; the literals 0 and 2 used
 * in draw equal KEY_WEIGHT_SUM and KEY_WEIGHT.
 */
package com.duanqu.qupai.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class HSegmentedBarChartDrawable extends Drawable {

    public static final int KEY_WEIGHT_SUM = 0;
    public static final int KEY_WEIGHT     = 2;

    public void setAdapter(ChartAdapter adapter) {
        _Adapter = adapter;
    }

    private ChartAdapter _Adapter;

    private final Rect _Rect = new Rect();
    @Override
    public void draw(Canvas canvas) {
        Rect rect = getBounds();
        // Example: a 300 px width, a total of 6 and weights 1, 2 and 3 give 50, 100 and 150 px.
        // `from` stays a float, so truncation does not build up across segments.
        float w2px = rect.width() / _Adapter.getFloat(0);

        float from = rect.left;
        int count = _Adapter.getCount();
        for (int i = 0; i < count; ++i) {
            float weight = _Adapter.getFloat(i, 2);

            float to = from + w2px * weight;
            _Rect.set((int)from, rect.top, (int)to, rect.bottom);

            Drawable drawable = _Adapter.getDrawable(i);
            drawable.setBounds(_Rect);
            drawable.draw(canvas);

            from = to;
        }
    }

    @Override
    public void setAlpha(int i) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return 0;
    }
}
