/*
 * Draws a block of text into the drawable's bounds in up to two passes, an outline pass and then a
 * fill pass, using a StaticLayout that subclasses build in layout(), with the makeLayout helpers
 * available for that. Setters that change how the text measures (text, size, typeface, paint, line
 * spacing, font padding) drop the cached layout, while the color and stroke-width setters only
 * request a redraw. The layout is built lazily on the next draw against a logical _Width × _Height
 * box, and the canvas is scaled from that box onto the actual bounds.
 */
package com.duanqu.qupai.stage.android;

import android.annotation.TargetApi;
import android.graphics.Canvas;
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

public abstract
class OutlineTextDrawable extends Drawable {

    /**
     * makeLayout lays text out with this paint and overwrites its text size, so a size set on it
     * directly lasts only until the next layout is built.
     */
    protected final TextPaint _TextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public float getTextSize() {
        return _TextPaint.getTextSize();
    }

    public void setPaint(TextPaint paint) {
        _TextPaint.set(paint);

        invalidateLayout();
    }

    public void setFakeBoldText(boolean value) {
        _TextPaint.setFakeBoldText(value);
    }

    public void setStrokeJoin(Paint.Join join) {
        _TextPaint.setStrokeJoin(join);
    }

    public void setStrokeCap(Paint.Cap cap) {
        _TextPaint.setStrokeCap(cap);
    }

    public TextPaint getPaint() {
        return _TextPaint;
    }

    public void setTypeface(Typeface f) {
        _TextPaint.setTypeface(f);
        invalidateLayout();
    }

    /**
     * A color of 0 turns off the matching pass in draw, so with both colors left at 0 nothing is
     * drawn.
     */
    private int _FillColor;
    private int _StrokeColor;

    public void setFillColor(int c) {
        _FillColor = c;
        invalidateSelf();
    }
    public void setStrokeColor(int c) {
        _StrokeColor = c;
        invalidateSelf();
    }

    public void setStrokeWidth(float value) {
        _TextPaint.setStrokeWidth(value);
        invalidateSelf();
    }
    public float getStrokeWidth() {
        return _TextPaint.getStrokeWidth();
    }

    /**
     * Read only when a layout is built; changing it does not drop a layout that is already cached.
     */
    public Layout.Alignment _Alignment = Layout.Alignment.ALIGN_CENTER;
    public void setAlignment(Layout.Alignment value) {
        _Alignment = value;
    }

    /**
     * This is the logical layout box, not the on-screen size: draw scales it onto whatever bounds
     * are set, and makeLayout uses _Width as the wrap width.
     */
    protected int _Width;
    protected int _Height;
    @Override
    public int getIntrinsicWidth() {
        return _Width;
    }
    @Override
    public int getIntrinsicHeight() {
        return _Height;
    }
    public void setSize(int w, int h) {
        _Width = w;
        _Height = h;
        invalidateLayout();
    }

    protected CharSequence _Text = "";

    public void setText(CharSequence s) {
        _Text = s;
        invalidateLayout();
    }

    protected float _LineSpacingAdd = 0;
    protected float _LineSpacingMultiplier = 1;

    /**
     * 设置自动换行间的空隙[行间距]。
     * @param add
     *  The value in pixels that should be added to each line
     *  which are made separate by <code>'\n'</code> characters.
     * @param mult
     *  The value by which each line height should be multiplied to get the line spacing.
     */
    public void setLineSpacing(float add, float mult) {
        _LineSpacingAdd = add;
        _LineSpacingMultiplier = mult;
        invalidateLayout();
    }

    protected boolean    _IncludeFontPadding = true;
    public void setIncludeFontPadding(boolean b) {
        _IncludeFontPadding = b;
        invalidateLayout();
    }

    /**
     * Holds the result of layout(); null means draw must rebuild it.
     */
    private StaticLayout _Layout;

    /**
     * Called lazily from draw, not from the setters, and must return a layout for the current text
     * and settings.
     */
    protected abstract StaticLayout layout();

    @Override
    public void draw(Canvas canvas) {
        if (_Layout == null) {
            _Layout = layout();
        }

        canvas.save();
        Rect bounds = getBounds();
        canvas.translate(bounds.left, bounds.top);
        // Maps the logical box onto the bounds, so text is stretched rather than re-wrapped; a
        // 100×50 box drawn into 200×100 bounds scales by 2 on both axes.
        canvas.scale(
                bounds.width() / (float) _Width,
                bounds.height() / (float) _Height);
        // Centers the layout vertically in the logical box using integer division; with _Height
        // 100 and a layout 61 tall, it shifts down by 39 / 2 = 19.
        canvas.translate(0, (_Height - _Layout.getHeight()) / 2);
        TextPaint paint = _Layout.getPaint();
        // The outline is drawn first with FILL_AND_STROKE so that the fill pass drawn over it
        // covers the inner half of the stroke, leaving only the outer edge visible.
        if (_StrokeColor != 0) {
            paint.setColor(_StrokeColor);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            _Layout.draw(canvas);
        }

        if (_FillColor != 0) {
            paint.setColor(_FillColor);
            paint.setStyle(Paint.Style.FILL);
            _Layout.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    protected
    void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // New bounds drop the cached layout, so the next draw rebuilds it.
        _Layout = null;
    }

    protected final void invalidateLayout() {
        _Layout = null;

        invalidateSelf();
    }

    /**
     * Alpha and color filters are ignored; output colors come only from the fill and stroke
     * colors.
     */
    @Override
    public void setAlpha(int alpha) {}

    @Override
    public void setColorFilter(ColorFilter cf) {}

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }

    protected StaticLayout makeLayout(float size) {
        _TextPaint.setTextSize(size);
        return new StaticLayout(
                _Text, _TextPaint, _Width, _Alignment,
                _LineSpacingMultiplier, _LineSpacingAdd,
                _IncludeFontPadding);
    }

    protected StaticLayout makeLayout(float size, int width) {
        _TextPaint.setTextSize(size);
        return new StaticLayout(
                _Text, _TextPaint, width, _Alignment,
                _LineSpacingMultiplier, _LineSpacingAdd,
                _IncludeFontPadding);
    }

    /**
     * Lays out other text with the current settings, and like the other overloads leaves the given
     * size on _TextPaint.
     */
    protected StaticLayout makeLayout(CharSequence text, float size) {
        _TextPaint.setTextSize(size);
        return new StaticLayout(
                text, _TextPaint, _Width, _Alignment,
                _LineSpacingMultiplier, _LineSpacingAdd,
                _IncludeFontPadding);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setTextView16(TextView view) {
        // The TextView getters for line spacing and font padding exist only from API 16; older
        // devices fall back to no font padding and single spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setIncludeFontPadding(view.getIncludeFontPadding());
            setLineSpacing(view.getLineSpacingExtra(), view.getLineSpacingMultiplier());
        } else {
            setIncludeFontPadding(false);
            setLineSpacing(0, 1);
        }
    }

    public void setTextView(TextView view) {
        setTextView16(view);

        // The paint is copied last, and copying it also drops the cached layout.
        setPaint(view.getPaint());
    }
}
