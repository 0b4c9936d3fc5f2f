/*
 * Fits text on a single line using the same bisection as TextBoxDrawable, with a line count test
 * added to the height test.
 */
package com.duanqu.qupai.stage.android;

import android.text.StaticLayout;

/**
 * Text on a single line, at the largest size that keeps it on one line within the box height.
 */
public class TextLineDrawable extends OutlineTextDrawable {

    /**
     * Bisects the text size between 1 and the box height; a size at which the text wraps to a
     * second line is too large. The size found stays on the paint.
     */
    @Override
    protected StaticLayout layout() {
        float min = 1;
        float max = Math.max(1, _Height);

        while (max - min > 0.5f) {
            final float size = (min + max) / 2;
            final StaticLayout layout = makeLayout(size);
            // A layout that wraps can still be shorter than the box, so the line count test is
            // what lets the width limit the size. Without it, long text would grow and wrap.
            if (layout.getLineCount() <= 1 && layout.getHeight() <= _Height) {
                min = size;
            } else {
                max = size;
            }
        }
        return makeLayout(min);
    }
}
