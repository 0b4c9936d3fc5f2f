/*
 * Fits wrapped text to its box by searching for the text size inside layout(), which
 * BitmapGenerator calls before it sets the stroke width.
 */
package com.duanqu.qupai.stage.android;

import android.text.StaticLayout;

/**
 * Text wrapped at the box width, at the largest size whose lines fit the box height.
 */
public class TextBoxDrawable extends OutlineTextDrawable {

    /**
     * Bisects the text size between 1 and the box height; the size found stays on the paint.
     */
    @Override
    protected StaticLayout layout() {
        float min = 1;
        float max = Math.max(1, _Height);

        // Stops once the range is under half a unit; for a box height of 100 that is 8 halvings of
        // the starting range of 99. min only moves to sizes that fit, so the result is the floor
        // of 1 when even small text overflows.
        while (max - min > 0.5f) {
            final float size = (min + max) / 2;
            if (makeLayout(size).getHeight() <= _Height) {
                min = size;
            } else {
                max = size;
            }
        }
        return makeLayout(min);
    }
}
