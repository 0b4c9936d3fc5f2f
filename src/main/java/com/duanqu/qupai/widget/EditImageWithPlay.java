/*
 * Measures the content child to a fixed size when both content dimensions are set, and otherwise
 * up to this view's own size; the other children are measured normally. The first layout after
 * reset() works out, from the content's gravity and margins, how far the content's centre must sit
 * from this view's centre. It applies that offset through the inherited translate transform.
 * placeByMargins is static so that TextOnlyEditOverlay can use the same placement.
 */
package com.duanqu.qupai.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

/**
 * The edit frame of a sticker: its content (the child with id android:id/content, which holds the
 * animation surface and the text) can be moved, turned and scaled; the other children (buttons)
 * sit at the content's corners. The content has the size set with setContentWidth/Height. After
 * reset() the content is placed by the margins and gravity of its layout params, in this view's
 * coordinates.
 */
public class EditImageWithPlay extends AbstractEditOverlay {

    public EditImageWithPlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private View _ContentView;
    private int _ContentWidth;
    private int _ContentHeight;
    private boolean _PlaceByMargins;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        _ContentView = findViewById(android.R.id.content);
    }

    @Override
    public View getContentView() {
        return _ContentView;
    }

    public void setContentWidth(int width) {
        _ContentWidth = width;
        requestLayout();
    }

    public void setContentHeight(int height) {
        _ContentHeight = height;
        requestLayout();
    }

    @Override
    public int getContentWidth() {
        // Falls back to the measured size while no width is fixed, so before the first measure
        // this can return 0.
        return _ContentWidth > 0 ? _ContentWidth : _ContentView.getMeasuredWidth();
    }

    @Override
    public int getContentHeight() {
        return _ContentHeight > 0 ? _ContentHeight : _ContentView.getMeasuredHeight();
    }

    @Override
    public void reset() {
        super.reset();
        // Placement is deferred to onLayout, because the view may not have a size yet when reset()
        // is called.
        _PlaceByMargins = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This view takes whatever size its parent offers; its children never change its size.
        final int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);
            if (child == _ContentView) {
                // Both sizes must be positive. A width or height set on its own is ignored, and
                // the content then wraps to at most this view's size.
                if (_ContentWidth > 0 && _ContentHeight > 0) {
                    child.measure(MeasureSpec.makeMeasureSpec(_ContentWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(_ContentHeight, MeasureSpec.EXACTLY));
                } else {
                    child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
                }
            } else {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Placement runs once per reset(), so later layouts keep the user's moves. If the view has
        // no size yet, the flag stays set and the next layout that has a size tries again.
        if (_PlaceByMargins && getWidth() > 0 && getHeight() > 0) {
            _PlaceByMargins = false;
            // onMeasure has already run by this point, so the fallback measured sizes used here
            // are current.
            placeByMargins(this, _ContentView, getContentWidth(), getContentHeight());
        }
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Moves the content from the centre of view to where its margins and gravity put it.
     */
    static void placeByMargins(AbstractEditOverlay view, View content, int content_width, int content_height) {
        final LayoutParams lp = (LayoutParams) content.getLayoutParams();
        final int width = view.getWidth();
        final int height = view.getHeight();

        final int left;
        switch (lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
        case Gravity.RIGHT:
            left = width - content_width - lp.rightMargin;
            break;
        case Gravity.CENTER_HORIZONTAL:
            // Example: width 1000, content 200, leftMargin 50, rightMargin 0 gives left = 400 + 50
            // = 450.
            left = (width - content_width) / 2 + lp.leftMargin - lp.rightMargin;
            break;
        default:
            left = lp.leftMargin;
            break;
        }

        final int top;
        switch (lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) {
        case Gravity.BOTTOM:
            top = height - content_height - lp.bottomMargin;
            break;
        case Gravity.CENTER_VERTICAL:
            top = (height - content_height) / 2 + lp.topMargin - lp.bottomMargin;
            break;
        default:
            top = lp.topMargin;
            break;
        }

        // Reset first so the placement is absolute and not added to an earlier move.
        view.translate.reset();
        // The offset is between centres, since the untranslated content is centred. Example: width
        // 1000, left 450, content 200 gives 450 + 100 − 500 = 50 to the right.
        view.translate(left + content_width / 2f - width / 2f, top + content_height / 2f - height / 2f);
    }
}
