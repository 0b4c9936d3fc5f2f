/*
 * Sizes itself to its tallest child plus vertical padding and places every child at the top
 * padding. Each child is centred on the progress point but clamped so it never crosses the left or
 * right padding edge. setProgress triggers a new layout.
 */
package com.duanqu.qupai.recorder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out centred at the progress point along its width, kept inside its padding.
 */
public class TimelineTimeLayout extends ViewGroup {

    private float _Progress;

    public TimelineTimeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * From 0, the left end, to 1, the right end.
     */
    public void setProgress(float progress) {
        _Progress = progress;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int height = 0;
        for (int i = 0, c = getChildCount(); i < c; i++) {
            height = Math.max(height, getChildAt(i).getMeasuredHeight());
        }
        setMeasuredDimension(
                getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int left_end = getPaddingLeft();
        final int right_end = r - l - getPaddingRight();
        // With a width of 1000 and padding of 20 on each side, progress 0.5 gives 20 + 480 = 500,
        // so a 100-wide child starts at 450.
        final int center = left_end + Math.round(_Progress * (right_end - left_end));
        for (int i = 0, c = getChildCount(); i < c; i++) {
            final View child = getChildAt(i);
            final int w = child.getMeasuredWidth();
            // At progress 1 the same child would start at 930, so it is pulled back to 880. A
            // child wider than the span starts at the left padding.
            final int left = Math.max(left_end, Math.min(right_end - w, center - w / 2));
            child.layout(left, getPaddingTop(), left + w, getPaddingTop() + child.getMeasuredHeight());
        }
    }
}
