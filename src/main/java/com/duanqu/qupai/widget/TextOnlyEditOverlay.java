/*
 * While typing, the fixed content size stays at 0, so the text view is measured up to this view's
 * size and follows the text. setEditCompleted(true) copies the measured size into the fixed size,
 * and setEditCompleted(false) clears it again. Measuring and the one-time placement after reset()
 * are the same as in EditImageWithPlay, whose static placeByMargins this class calls.
 */
package com.duanqu.qupai.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.duanqu.qupai.recorder.R;

/**
 * The edit frame of a caption without picture: its content is the text view (id content_text).
 * While the caption is being typed the content is as large as its text; once the edit is
 * completed it keeps the size it has then (or the size set with setContentWidth/Height), and the
 * text is fitted into it. Moving, turning, scaling and the placing after reset() are as in
 * {@link EditImageWithPlay}.
 */
public class TextOnlyEditOverlay extends AbstractEditOverlay {

    public TextOnlyEditOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private View _ContentView;
    private int _ContentWidth;
    private int _ContentHeight;
    private boolean _PlaceByMargins;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        _ContentView = findViewById(R.id.content_text);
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
        return _ContentWidth > 0 ? _ContentWidth : _ContentView.getMeasuredWidth();
    }

    @Override
    public int getContentHeight() {
        return _ContentHeight > 0 ? _ContentHeight : _ContentView.getMeasuredHeight();
    }

    public void setEditCompleted(boolean completed) {
        if (completed) {
            // The size is frozen only when no width is fixed yet and the text view has been
            // measured. A width from setContentWidth or from an earlier completion is kept.
            // Example: measured 320×80 makes the next measures EXACTLY 320×80.
            if (_ContentWidth == 0 && _ContentView.getMeasuredWidth() > 0) {
                _ContentWidth = _ContentView.getMeasuredWidth();
                // The height is copied together with the width, so it replaces a height that
                // setContentHeight stored on its own.
                _ContentHeight = _ContentView.getMeasuredHeight();
            }
        } else {
            // Reopening the edit also clears sizes that setContentWidth and setContentHeight gave.
            _ContentWidth = 0;
            _ContentHeight = 0;
        }
        // Called in every case, so the new measure mode applies on the next pass.
        requestLayout();
    }

    @Override
    public void reset() {
        super.reset();
        _PlaceByMargins = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);
            if (child == _ContentView) {
                // A fixed size applies only when both sides are positive; otherwise the text wraps
                // within this view.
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
        if (_PlaceByMargins && getWidth() > 0 && getHeight() > 0) {
            _PlaceByMargins = false;
            // Placement uses the fixed size if both are set and otherwise the text's measured
            // size, so it depends on the edit state at that moment.
            EditImageWithPlay.placeByMargins(this, _ContentView, getContentWidth(), getContentHeight());
        }
        super.onLayout(changed, l, t, r, b);
    }
}
