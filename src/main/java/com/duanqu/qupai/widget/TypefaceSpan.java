/*
 * Text span that applies a typeface loaded from an app asset, a fixed pixel text size and subpixel
 * text rendering to both text measuring and drawing. Typefaces are shared across all instances
 * through a static LRU cache keyed by asset path that keeps up to 12 entries.
 */
package com.duanqu.qupai.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.LruCache;

public class TypefaceSpan extends MetricAffectingSpan {

    private static LruCache<String, Typeface> sTypefaceCache =
            new LruCache<String, Typeface>(12);

    private Typeface mTypeface;
    /**
     * Starts at 0 and is written to the paint unconditionally, so setTextSize has to be called
     * before the span is applied.
     */
    private int mTextSize;

    public TypefaceSpan(Context context, String typefaceName) {
        mTypeface = sTypefaceCache.get(typefaceName);
        if (mTypeface == null) {
            mTypeface = Typeface.createFromAsset(context.getApplicationContext()
                    .getAssets(), typefaceName);

            sTypefaceCache.put(typefaceName, mTypeface);
        }
    }

    public void setTextSize(int size) {
        this.mTextSize = size;
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(mTypeface);
        p.setTextSize(mTextSize);
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(mTypeface);
        tp.setTextSize(mTextSize);
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
