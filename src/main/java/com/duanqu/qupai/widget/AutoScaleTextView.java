/*
 * Lets an outside listener change the text size and padding before each measure, and lets it fix
 * the measured size for that one pass. It then draws the text in one of three ways: not at all,
 * plainly, or as a stroked outline with a filled pass on top. onMeasure clears any fixed size,
 * calls the listener, runs TextView's own measure, and finally applies a size that
 * setMeasureDimension stored during that call. The outline path changes the paint style and text
 * colour twice per frame, and the _Drawing flag keeps those colour changes from asking for another
 * frame.
 */
package com.duanqu.qupai.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view whose text size is fitted by an outside layout (see editor.TextLayout): before each
 * measure it hands the measure specs to its OnMeasureListener, which may change the text size and
 * padding and may fix the measured size for this pass. The text can be drawn with an outline
 * (stroke), or, when scaled by drawable, left to the background drawable alone.
 */
public class AutoScaleTextView extends TextView {

    public interface OnMeasureListener {
        void measure(int widthMeasureSpec, int heightMeasureSpec);
    }

    public AutoScaleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private OnMeasureListener _OnMeasureListener;

    public void setOnMeasureListener(OnMeasureListener listener) {
        _OnMeasureListener = listener;
    }

    private int _MeasureWidth = -1;
    private int _MeasureHeight = -1;

    /**
     * Fixes the measured size of the measure pass that is running; the next pass measures afresh.
     */
    public void setMeasureDimension(int width, int height) {
        _MeasureWidth = width;
        _MeasureHeight = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Cleared first so a size fixed in an earlier pass never leaks into this one. Only a
        // setMeasureDimension call made from inside the listener, or between passes, takes effect.
        _MeasureWidth = -1;
        _MeasureHeight = -1;

        if (_OnMeasureListener != null) {
            _OnMeasureListener.measure(widthMeasureSpec, heightMeasureSpec);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Both values must be set. Zero is accepted, so the listener can collapse the view with
        // (0, 0).
        if (_MeasureWidth >= 0 && _MeasureHeight >= 0) {
            setMeasuredDimension(_MeasureWidth, _MeasureHeight);
        }
    }

    private boolean _ScaleByDrawable;

    /**
     * While true the text is not drawn: the background drawable already shows it.
     */
    public void setScaleByDrawable(boolean value) {
        _ScaleByDrawable = value;
        invalidate();
    }

    private float _StrokeWidth;
    private int _StrokeColor;

    public void setStroke(float width, int color) {
        _StrokeWidth = width;
        _StrokeColor = color;
        invalidate();
    }

    /**
     * Keeps the current stroke width, so while that width is 0 the outline stays off whatever
     * colour is set.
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
        if (_Drawing) return;
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (_ScaleByDrawable) {
            return;
        }
        // A colour value of 0 is fully transparent, so a non-positive width or that colour falls
        // back to TextView's own single pass.
        if (_StrokeWidth <= 0 || _StrokeColor == 0) {
            super.onDraw(canvas);
            return;
        }

        // The outline is drawn first, then the fill over it.
        _Drawing = true;
        final TextPaint paint = getPaint();
        // Saved before the stroke pass replaces it, so the fill pass can bring back the view's own
        // colour.
        final int text_color = getCurrentTextColor();

        paint.setStyle(Paint.Style.STROKE);
        // Round joins keep the outline from forming spikes at sharp glyph corners.
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(_StrokeWidth);
        setTextColor(_StrokeColor);
        super.onDraw(canvas);

        paint.setStyle(Paint.Style.FILL);
        // getPaint() returns the paint TextView itself keeps using, so it is put back to plain
        // fill before the method returns.
        paint.setStrokeWidth(0);
        setTextColor(text_color);
        super.onDraw(canvas);
        _Drawing = false;
    }
}
