/*
 * An EditText that forwards its measure specs to an optional listener. When a stroke is set, it
 * draws its text twice: an outline in the stroke colour, then the fill in the normal colour.
 */
package com.duanqu.qupai.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The editable form of {@link AutoScaleTextView}: same measure listener and outlined text, for
 * text typed in place.
 */
public class AutoScaleEditText extends EditText {

    public AutoScaleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private AutoScaleTextView.OnMeasureListener _OnMeasureListener;

    public void setOnMeasureListener(AutoScaleTextView.OnMeasureListener listener) {
        _OnMeasureListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (_OnMeasureListener != null) {
            // The listener gets the same specs before the view measures itself.
            _OnMeasureListener.measure(widthMeasureSpec, heightMeasureSpec);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private float _StrokeWidth;
    private int _StrokeColor;

    public void setStroke(float width, int color) {
        _StrokeWidth = width;
        _StrokeColor = color;
        invalidate();
    }

    /**
     * Changes the colour only, keeping the current width.
     */
    public void setStroke(int color) {
        _StrokeColor = color;
        invalidate();
    }

    public float getTextStrokeWidth() {
        return _StrokeWidth;
    }

    public int getTextStrokeColor() {
        return _StrokeColor;
    }

    /**
     * Set while onDraw swaps text colours, so the swaps do not schedule another draw.
     */
    private boolean _Drawing;

    @Override
    public void invalidate() {
        // setTextColor in onDraw calls invalidate; skipping it here stops each draw from
        // scheduling the next.
        if (_Drawing) return;
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A width of zero or less, or colour 0 (fully transparent), means a plain draw with no
        // outline.
        if (_StrokeWidth <= 0 || _StrokeColor == 0) {
            super.onDraw(canvas);
            return;
        }

        // The outline is drawn first, then the fill over it.
        _Drawing = true;
        final TextPaint paint = getPaint();
        // The normal colour is saved so it can be restored for the fill pass.
        final int text_color = getCurrentTextColor();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // A stroke is centred on the glyph edge, so the fill drawn over it hides the inner half,
        // and the visible outline is about half this width.
        paint.setStrokeWidth(_StrokeWidth);
        setTextColor(_StrokeColor);
        super.onDraw(canvas);

        paint.setStyle(Paint.Style.FILL);
        // Resetting the style and width leaves the shared paint as a plain draw expects it.
        paint.setStrokeWidth(0);
        setTextColor(text_color);
        super.onDraw(canvas);
        _Drawing = false;
    }
}
