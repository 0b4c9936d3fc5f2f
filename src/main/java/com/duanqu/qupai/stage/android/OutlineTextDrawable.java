/*
 * Draws a block of text, wrapped by a StaticLayout, with an optional outline. It makes a stroke
 * pass in one color and then a fill pass in another, scaled from a fixed logical size to the
 * drawable's bounds. Setters that change the text, size, spacing, paint or typeface drop the
 * cached layout. The next draw then rebuilds it through the subclass's layout(), normally via a
 * makeLayout helper that also sets the shared paint's text size. Colors are read only at draw
 * time, so changing them just requests a redraw.
 */
package com.duanqu.qupai.stage.android;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.TextView;

public abstract class OutlineTextDrawable extends Drawable{
    /**
     * This one paint is shared by every layout built here. makeLayout changes its text size and
     * draw changes its color and style, so it always holds the last such setting.
     */
    protected final TextPaint _TextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private int _FillColor;
    private int _StrokeColor;
    private float _StrokeWidth = 0.f;
    public Layout.Alignment _Alignment = Layout.Alignment.ALIGN_CENTER;
    /**
     * Cached layout; null means draw must rebuild it.
     */
    private StaticLayout _Layout;
    
    /**
     * Logical size the layout is made in; draw divides the bounds by it, so both values must be
     * positive before drawing.
     */
    protected int _Width;
    protected int _Height;
    
    public void setAlignment(Layout.Alignment alignment) {
        this._Alignment = alignment;
    }
    
    @Override
    public int getIntrinsicWidth() {
        return _Width;
    }

    @Override
    public int getIntrinsicHeight() {
        return _Height;
    }

    public void setSize(int w, int h) {
        _Width  = w;
        _Height = h;
        invalidateLayout();
    }
    
    protected CharSequence _Text = "";
    
    public void setText(CharSequence text) {
        _Text = text;
        invalidateLayout();
    }
    
    protected float _LineSpacingAdd        = 0; 
    protected float _LineSpacingMultiplier = 1;

    public void setLineSpacing(float add, float mult) {
        _LineSpacingAdd        = add;
        _LineSpacingMultiplier = mult;
        invalidateLayout();
    }

    protected boolean _IncludeFontPadding = true;

    public void setIncludeFontPadding(boolean value) {
        _IncludeFontPadding = value;
        invalidateLayout();
    }
    
    public void setFillColor(int color) {
        this._FillColor = color;
        invalidateSelf();
    }

    public void setStrokeColor(int color) {
        this._StrokeColor = color;
        invalidateSelf();
    }

    @Override
    public void setAlpha(int i) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }
    
    public void setStrokeWidth(float value) {
        _StrokeWidth = value;
        applyStrokeWidth();
    }
    
    public float getStrokeWidth() {
        return _StrokeWidth;
    }

    private void applyStrokeWidth() {
        // Only on API 19, a text size above 256 applies a fifth of the requested width. For
        // example, width 10 at size 300 applies 2, while at size 256 it applies 10. _StrokeWidth
        // itself keeps 10.
        if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            float text_size = _TextPaint.getTextSize();
            float ratio = 5.f;

            float value;
            if (text_size <= 256) {
                value = _StrokeWidth;
            } else {
                value = _StrokeWidth / ratio;
            }
            _TextPaint.setStrokeWidth(value);
        } else {
            _TextPaint.setStrokeWidth(_StrokeWidth);
        }
        invalidateSelf();
    }
    
    /**
     * Every overload sets the shared paint's text size as a side effect, so the size of the last
     * layout made is the one drawn and reported by getTextSize.
     */
    protected StaticLayout makeLayout(float text_size) {
        _TextPaint.setTextSize(text_size);
        return new StaticLayout(_Text,
                _TextPaint,
                _Width,
                _Alignment,
                _LineSpacingMultiplier, _LineSpacingAdd,
                _IncludeFontPadding);
    }

    protected StaticLayout makeLayout(float text_size, int width) {
        _TextPaint.setTextSize(text_size);
        return new StaticLayout(_Text,
                _TextPaint,
                width,
                _Alignment,
                _LineSpacingMultiplier, _LineSpacingAdd,
                _IncludeFontPadding);
    }

    protected StaticLayout makeLayout(CharSequence text, float text_size) {
        _TextPaint.setTextSize(text_size);
        return new StaticLayout(text,
                _TextPaint,
                _Width,
                _Alignment,
                _LineSpacingMultiplier, _LineSpacingAdd,
                _IncludeFontPadding);
    }

    /**
     * Called lazily from draw whenever the cached layout is null.
     */
    protected abstract StaticLayout layout();

    @Override
    public void draw(Canvas canvas) {
        if (_Layout == null) {
            _Layout = layout();

            // Reapplied after layout() because that call may have changed the text size the API 19
            // branch reads, and setPaint may have overwritten the paint's stroke width.
            applyStrokeWidth();
        }

        canvas.save();

        Rect rect = getBounds();

        canvas.translate(rect.left, rect.top);

        // Bounds of 200x100 over a logical size of 100x50 scale by 2 on both axes.
        canvas.scale((float) rect.width() / _Width,
                (float) rect.height() / _Height);
        // Centers vertically with integer division: height 50 and layout height 31 shift down by
        // 9.
        canvas.translate(0, (_Height - _Layout.getHeight()) / 2);

        TextPaint text_paint = _Layout.getPaint();
        // The stroke is drawn first and the fill over it, so only the outer part of the stroke
        // shows. A transparent color skips its pass.
        if (_StrokeColor != Color.TRANSPARENT) {
            text_paint.setColor(_StrokeColor);
            text_paint.setStyle(Paint.Style.FILL_AND_STROKE);
            _Layout.draw(canvas);
        }

        if (_FillColor != Color.TRANSPARENT) {
            text_paint.setColor(_FillColor);
            text_paint.setStyle(Paint.Style.FILL);
            _Layout.draw(canvas);
        }

        canvas.restore();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        _Layout = null;
    }

    protected final void invalidateLayout() {
        _Layout = null;
        invalidateSelf();
    }

    public TextPaint getPaint() {
        return _TextPaint;
    }

    public float getTextSize() {
        return _TextPaint.getTextSize();
    }

    /**
     * The TextView getters for font padding and line spacing need API 16; older versions fall back
     * to no padding and default spacing.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setTextView16(TextView text_view) {
        if (Build.VERSION.SDK_INT >= 16) {
            setIncludeFontPadding(text_view.getIncludeFontPadding());
            setLineSpacing(text_view.getLineSpacingExtra(), text_view.getLineSpacingMultiplier());
        } else {
            setIncludeFontPadding(false);
            setLineSpacing(0.F, 1.f);
        }
    }

    public void setTextView(TextView text_view) {
        setTextView16(text_view);
        // TextPaint.set copies every attribute, including text size and stroke width. The
        // invalidated layout makes draw reapply _StrokeWidth.
        setPaint(text_view.getPaint());
    }

    public void setPaint(TextPaint paint) {
        _TextPaint.set(paint);
        invalidateLayout();
    }

    public void setTypeface(Typeface typeface){
        _TextPaint.setTypeface(typeface);
        invalidateLayout();
    }

    public void setFakeBoldText(boolean flag) { _TextPaint.setFakeBoldText(flag); }

    public void setStrokeJoin(Paint.Join join) {_TextPaint.setStrokeJoin(join);}

    public void setStrokeCap(Paint.Cap cap) {_TextPaint.setStrokeCap(cap);}
}
