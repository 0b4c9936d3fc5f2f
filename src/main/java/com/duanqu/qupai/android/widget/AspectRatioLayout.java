/*
 * A FrameLayout that fits its content into the largest box of a fixed width-to-height ratio inside
 * the space it is given. The ratio comes from the qupai_originalWidth and qupai_originalHeight
 * attributes, defaulting to 640 by 480, or from setOriginalSize. onMeasure measures once normally
 * to learn the available size, computes the box, then measures again with exact sizes.
 */
package com.duanqu.qupai.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.duanqu.qupai.recorder.R;

public class AspectRatioLayout extends FrameLayout {
    public static class LayoutParams extends FrameLayout.LayoutParams {

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    public AspectRatioLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.qupai_AspectRatioLayout);

        _OriginalWidth = ta.getInteger(R.styleable.qupai_AspectRatioLayout_qupai_originalWidth, 640);
        _OriginalHeight = ta.getInteger(R.styleable.qupai_AspectRatioLayout_qupai_originalHeight, 480);

        ta.recycle();
    }

    public AspectRatioLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioLayout(Context context) {
        this(context, null);
    }

    private int _OriginalWidth = 640;
    private int _OriginalHeight = 480;

    /**
     * Both values are used as divisors in onMeasure, so neither may be zero. requestLayout makes
     * the new ratio take effect.
     */
    public void setOriginalSize(int width, int height) {
        _OriginalWidth = width;
        _OriginalHeight = height;

        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This first pass only supplies the available width and height for the ratio calculation.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int child_count = getChildCount();

        // With no children, the size from the first pass is kept as is.
        if (child_count == 0) {
            return;
        }

        int content_width;
        int content_height;

        final int width  = getMeasuredWidth();
        final int height = getMeasuredHeight();

        // If one side measured 0, the other side alone sets the box. For example, height 300 at
        // 640 by 480 gives width 640*300/480 = 400.
        if (width == 0) {
            content_width  = _OriginalWidth * height / _OriginalHeight;
            content_height = height;
        }
        else if (height == 0) {
            content_width  = width;
            content_height = _OriginalHeight * width / _OriginalWidth;
        }
        else if (_OriginalWidth * height < _OriginalHeight * width) {
            content_width  = height * _OriginalWidth / _OriginalHeight;
            content_height = height;
        }
        else {
            // Width limits here: for 640 by 1000 space, the height is 640*480/640 = 480.
            content_width  = width;
            content_height = width * _OriginalHeight / _OriginalWidth;
        }

        // EXACTLY specs force the second measure pass to give the computed box to the layout and
        // its children.
        final int width_measure_spec = MeasureSpec.makeMeasureSpec(content_width, MeasureSpec.EXACTLY);
        final int height_measure_spec = MeasureSpec.makeMeasureSpec(content_height, MeasureSpec.EXACTLY);

        super.onMeasure(width_measure_spec, height_measure_spec);
    }
}
