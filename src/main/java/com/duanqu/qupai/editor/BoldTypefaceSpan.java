/*
 * Text span that sets a given Typeface and colour on the paint for both drawing and measuring.
 * Neither override calls the superclass.
 */
package com.duanqu.qupai.editor;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcel;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class BoldTypefaceSpan extends TypefaceSpan {
    private Typeface typeface;
    private int color;
    public BoldTypefaceSpan(Parcel src) {
        super(src);
    }

    public BoldTypefaceSpan(String family, Typeface type,int color) {
        super(family);
        this.typeface = type;
        this.color=color;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyCustomTypeFace(ds, typeface,color);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        // Applying the same typeface during measuring keeps measured widths equal to the widths
        // drawn.
        applyCustomTypeFace(paint, typeface,color);
    }

    private static void applyCustomTypeFace(Paint paint, Typeface tf,int color) {
        paint.setTypeface(tf);
        paint.setColor(color);
    }
}
