package com.duanqu.qupai.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.duanqu.qupai.sdk.R;

/**
 * Container layout that constrains the child to keep a specified aspect ratio.
 * The original size can be set in the layout XML with the attributes
 * <code>qupai:originalWidth</code> and <code>qupai:originalHeight</code>,
 * which together define the aspect ratio.
 * <b>NOTE</b> the attributes <code>qupai:originalWidth</code> and
 * <code>qupai:originalHeight</code> are just the settings of a relative
 * aspect ratio and have no meaning at pixel level.
 */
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

    /**
     * Attributes fall back to 640 by 480 when absent, so the default ratio is 4:3; the fields
     * carry the same defaults for the same reason.
     */
    public AspectRatioLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.qupai_AspectRatioLayout);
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

    /**
     * Only the ratio w:h matters, not pixel size; a zero h or w divides by zero during the next
     * measure.
     */
    public void setOriginalSize(int w, int h) {
        _OriginalWidth = w;
        _OriginalHeight = h;
        requestLayout();
    }

    private int _OriginalWidth = 640;
    private int _OriginalHeight = 480;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass lets FrameLayout settle this view's own size from the parent's specs
        // before the child box is derived from it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(getChildCount()==0)
            return;
        final int width=getMeasuredWidth();
        final int height=getMeasuredHeight();
        final int content_width,content_height;
        // A zero measured width means only height is known, so width follows from the ratio:
        // height 480 at 640:480 gives width 640.
        if(width==0){
            content_width = _OriginalWidth * height / _OriginalHeight;
            content_height = height;
        }else if(height==0){
            content_width = width;
            content_height = _OriginalHeight * width / _OriginalWidth;
        }else if(_OriginalWidth * height < _OriginalHeight * width) {
            // width to height
            content_width = height * _OriginalWidth / _OriginalHeight;
            content_height = height;
        } else {
            content_width = width;
            // Fit to width, e.g. width 1080 at 640:480 gives 1080*480/640 = 810; integer division
            // truncates.
            content_height = width * _OriginalHeight / _OriginalWidth;
        }

        // EXACTLY forces the child to the computed box; this second super call also sets this
        // view's measured size to that box.
        final int width_measure_spec=MeasureSpec.makeMeasureSpec(content_width, MeasureSpec.EXACTLY);
        final int height_measure_spec=MeasureSpec.makeMeasureSpec(content_height,MeasureSpec.EXACTLY);
        // We don't loop children here, because we define this View has only a single child
        super.onMeasure(width_measure_spec, height_measure_spec);
    }

}
