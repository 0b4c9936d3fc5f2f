/*
 * Measures every visible child without its margins and grows to the largest child plus padding.
 * onLayout then handles each axis on its own. It finds an anchor point inside the padding from the
 * gravity side and the margins, then shifts the child so that its reference side or centre lands
 * on that point. GONE children are skipped in both passes.
 */
package com.duanqu.qupai.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A frame layout whose children are placed by a point instead of by an edge: the margin on the
 * side named by {@link LayoutParams#gravity} gives the point, measured from that side of the
 * layout, and {@link LayoutParams#reference} names the point of the child that lands on it.
 * For example gravity LEFT|TOP with reference BOTTOM|CENTER_HORIZONTAL puts the middle of the
 * child's bottom edge at (leftMargin, topMargin). Margins only place a child, they never shrink it.
 */
public class FrameLayout extends android.widget.FrameLayout {

    public FrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static class LayoutParams extends android.widget.FrameLayout.LayoutParams {

        /**
         * Point of the child that is placed; 0 means the same sides as gravity, which is the
         * plain frame layout placement.
         */
        public int reference = Gravity.NO_GRAVITY;

        public LayoutParams(int width, int height) {
            super(width, height);
            // Only this constructor defaults to top-left. Params from XML without layout_gravity
            // keep the unspecified value, which onLayout also reads as top-left.
            gravity = Gravity.TOP | Gravity.LEFT;
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Any other params, including a plain frame layout's, are replaced through
        // generateLayoutParams, and the new params start with reference NO_GRAVITY.
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int max_w = 0;
        int max_h = 0;

        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;

            // Margins are positions here, so they are left out of the child's measure.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            max_w = Math.max(max_w, child.getMeasuredWidth());
            max_h = Math.max(max_h, child.getMeasuredHeight());
        }

        // Padding is added to the largest child and not to each child, and the result never drops
        // below the minimum size.
        max_w = Math.max(max_w + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth());
        max_h = Math.max(max_h + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());

        // resolveSize keeps an EXACTLY size as given and caps the content size at an AT_MOST
        // limit.
        setMeasuredDimension(resolveSize(max_w, widthMeasureSpec), resolveSize(max_h, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int inner_left = getPaddingLeft();
        final int inner_right = right - left - getPaddingRight();
        final int inner_top = getPaddingTop();
        final int inner_bottom = bottom - top - getPaddingBottom();

        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;

            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            final int w = child.getMeasuredWidth();
            final int h = child.getMeasuredHeight();

            // Without a layout_gravity the child is anchored top-left, as in the plain frame
            // layout.
            int gravity = lp.gravity == LayoutParams.UNSPECIFIED_GRAVITY
                    ? Gravity.TOP | Gravity.LEFT : lp.gravity;
            // Turns START and END into LEFT and RIGHT for the layout direction, so the switches
            // below only need to test LEFT and RIGHT.
            gravity = Gravity.getAbsoluteGravity(gravity, getLayoutDirection());
            int reference = Gravity.getAbsoluteGravity(lp.reference, getLayoutDirection());

            final int h_gravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
            int h_reference = reference & Gravity.HORIZONTAL_GRAVITY_MASK;
            // No horizontal reference means the child's edge on the gravity side meets the anchor,
            // which is the ordinary frame-layout placement.
            if (h_reference == 0) h_reference = h_gravity;

            final int x;
            switch (h_gravity) {
            case Gravity.RIGHT:
                x = inner_right - lp.rightMargin;
                break;
            case Gravity.CENTER_HORIZONTAL:
                // When centred, leftMargin moves the anchor right and rightMargin moves it left.
                x = (inner_left + inner_right) / 2 + lp.leftMargin - lp.rightMargin;
                break;
            default:
                x = inner_left + lp.leftMargin;
                break;
            }

            final int child_left;
            switch (h_reference) {
            case Gravity.RIGHT:
                child_left = x - w;
                break;
            case Gravity.CENTER_HORIZONTAL:
                // Example: anchor x 100 and child width 60 give child_left 70, so the child spans
                // 70 to 130.
                child_left = x - w / 2;
                break;
            default:
                child_left = x;
                break;
            }

            final int v_gravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
            int v_reference = reference & Gravity.VERTICAL_GRAVITY_MASK;
            // The vertical axis follows the same rule: with no vertical reference, the gravity
            // side is used.
            if (v_reference == 0) v_reference = v_gravity;

            final int y;
            switch (v_gravity) {
            case Gravity.BOTTOM:
                y = inner_bottom - lp.bottomMargin;
                break;
            case Gravity.CENTER_VERTICAL:
                y = (inner_top + inner_bottom) / 2 + lp.topMargin - lp.bottomMargin;
                break;
            default:
                y = inner_top + lp.topMargin;
                break;
            }

            final int child_top;
            switch (v_reference) {
            case Gravity.BOTTOM:
                child_top = y - h;
                break;
            case Gravity.CENTER_VERTICAL:
                child_top = y - h / 2;
                break;
            default:
                child_top = y;
                break;
            }

            // The child keeps its measured size and may reach past the padding or the layout's own
            // bounds; nothing here clips it.
            child.layout(child_left, child_top, child_left + w, child_top + h);
        }
    }
}
