/*
 * Fits caption text into an AutoScaleTextView by searching for a font size and then reporting the
 * measured size back to the view. In text-only mode, refitTextForTextOnly copies the view's paint.
 * It then either hands single-line text to refitTextForSingleline or bisects the size of
 * multi-line text against isContains. Otherwise refitText does one of two things: it renders the
 * text at the maximum size into a bitmap background through TextBoxDrawable, getImageAligned and
 * rasterize, or it clears that background and bisects with testSize. Every search step overwrites
 * the inherited paint and staticLayout fields, so after a call they hold the last size tried.
 */
package com.duanqu.qupai.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

import com.duanqu.qupai.stage.android.TextBoxDrawable;
import com.duanqu.qupai.utils.CompatUtil;
import com.duanqu.qupai.utils.MathUtil;
import com.duanqu.qupai.widget.AutoScaleTextView;

public class TextDynamicLayout extends TextLayout {

    /**
     * Same object as the inherited textview, kept under its subclass type for the stroke and
     * measurement calls.
     */
    private AutoScaleTextView mTextview;
    /**
     * Text last rendered into the background bitmap; refitText compares against it so that
     * unchanged text reuses the existing background.
     */
    private String mDrawnText;
    public TextDynamicLayout(final TextView textView, Typeface typeface, int dColor, int color, int dStrokeColor, int strokeColor, float strokeWidth, float angle, float textsize, boolean textonly) {
        super(textView, typeface, dColor, color, dStrokeColor, strokeColor, strokeWidth, angle, textsize, textonly);

            // The view must be an AutoScaleTextView, or this cast throws ClassCastException.
            mTextview = (AutoScaleTextView) textView;
            mTextview.setStroke(strokeWidth, strokeColor);
            mTextview.setOnMeasureListener(listener);
    }

    /**
     * Keeps single-line text on one line with a 50 px margin. If the text is already narrower than
     * availWidth - 50 at the current size, it keeps that size and only the measured size is
     * updated from the existing staticLayout. Otherwise the size is bisected between 0 and twice
     * the current size: a layout that wraps lowers the upper bound, a line still under the margin
     * raises the lower bound, and a line that reaches the margin ends the search early.
     */
    private void refitTextForSingleline(CharSequence text, int availWidth) {
        int mx = text.length();
        float targetWidth = StaticLayout.getDesiredWidth(text, paint);
        // Used only as a flag: zero means the text already fits.
        int limitLength = targetWidth < (availWidth - 50) ? 0 : mx;
        if (limitLength == 0) {
            //当不超限长时
            if (staticLayout != null) {
                mTextview.setMeasureDimension((int) targetWidth, staticLayout.getHeight());
            }
            return;
        }

        // With a 40 px paint size the first trial is 40, then 20 if it wraps or 60 if it fits
        // short, until the bounds are within 0.5 px of each other.
        float size = paint.getTextSize();
        float maxTextSize = 2 * size;
        float minTextSize = 0;
        float threshold = 0.5f; // How close we have to be

        while ((maxTextSize - minTextSize) > threshold) {
            size = (minTextSize + maxTextSize) / 2;
            paint.setTextSize(size);
            float[] spacing = new float[2];
            CompatUtil.generateSpacingmultAndSpacingadd(spacing, textview);
            staticLayout = generateStaticLayout(text, paint, availWidth, Layout.Alignment.ALIGN_CENTER, spacing[0], spacing[1], true);
            int lineCount = staticLayout.getLineCount();
            if (lineCount > 1) {
                maxTextSize = size;
                continue;
            }
            if (staticLayout.getLineWidth(0) < (availWidth - 50)) {
                minTextSize = size;
            } else {
                break;
            }
        }
            if(staticLayout != null){
                mTextview.setMeasureDimension(getMaxWidth(staticLayout), staticLayout.getHeight());
            }
            // The view receives the last size tried, which is also the size of the staticLayout
            // measured just above.
            textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

    }

    @Override
    public float getTextStrokeWidth() {
        return mTextview.getTextStrokeWidth();
    }

    @Override
    public void setTextStrokeColor(int color) {
        mTextview.setStroke(color);
    }

    @Override
    public void refitTextForTextOnly(CharSequence text, int availableWidth) {

        if(text == null || text.length() == 0)
            return;

        // The search runs on a copy of the view's paint, so trial sizes reach the view only
        // through the final setTextSize.
        paint.set(textview.getPaint());

        String textStr = text.toString();
        if(!textStr.contains("\n")) {
            refitTextForSingleline(text,availableWidth);
            return;
        }

        // The upper bound is the current size, raised to at least 10 sp.
        float maxTextSize = textview.getTextSize();
        float minTextSize = 0;
        float minLimit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, textview.getResources().getDisplayMetrics());

        maxTextSize = Math.max(maxTextSize, minLimit);

        float threshold = 0.5f; // How close we have to be

        float size = 0;
        RectF rect = new RectF();
        while ((maxTextSize - minTextSize) > threshold) {
            size = (minTextSize + maxTextSize) / 2;
            paint.setTextSize(size);
            float[] spacing = new float[2];
            CompatUtil.generateSpacingmultAndSpacingadd(spacing,textview);
            staticLayout = generateStaticLayout(text,paint,availableWidth,Layout.Alignment.ALIGN_CENTER, spacing[0], spacing[1], true);
            rect.bottom = staticLayout.getHeight(); //计算文本高度
            rect.right = getMaxWidth(staticLayout);//计算文本宽度
            rect.offsetTo(0,0);
            if(!isContains(rect)) {
                maxTextSize = size;
                continue;
            }
            minTextSize = size;
        }

        // Applies the last midpoint tried, in pixels.
        textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * Empty text or an empty availableSpaceRect only clears staticLayout. Otherwise, if max-size
     * mode is on and the text fits at the maximum size, the text is drawn once into a background
     * bitmap. If not, the background is removed and the view's own text size is bisected.
     */
    @Override
    protected void refitText(CharSequence text) {
               if (text == null || TextUtils.isEmpty(text) || availableSpaceRect.isEmpty())
            staticLayout = null;
        else {

        int targetWidth = (int) availableSpaceRect.right;

        float threshold = 0.5f; // How close we have to be
        float maxTextSize, minTextSize;


            // On API 19 and 20 the fixed MAX_TEXTSIZE is used and max-size mode is switched on;
            // other levels use getMaxTextSize and keep whatever max-size flag was already set.
            if(Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
                maxTextSize = MAX_TEXTSIZE;
                this.setUseMaxSize(true);
            }else
            {
                maxTextSize = getMaxTextSize();
            }
            minTextSize = 0;

            float size = 0;
            RectF rect = new RectF();

            //这边就是画边框，当文字长度超过边框大小时显示拉长版，当小时显示小的边框
            //当所见即所得时非拉长边框
            if(isUseMaxSize() && testSize(rect,maxTextSize,text,targetWidth)) {
                // The bitmap is built when no background is set or the text differs from the text
                // last drawn into it.
                if(textview.getBackground() == null || !TextUtils.equals(text, mDrawnText))
                {

                    mDrawnText = text.toString();
                    TextBoxDrawable drawable = new TextBoxDrawable();
                    drawable.setText(text);
                    drawable.setSize((int)availableSpaceRect.right,(int)availableSpaceRect.bottom);
                    drawable.setTypeface(textview.getTypeface());
                        drawable.setFillColor( getTextColor());
                        drawable.setStrokeColor( getTextStrokeColor());
                        drawable.setStrokeJoin( Paint.Join.ROUND);
                        drawable.setFakeBoldText(false);
                        // The stroke width grows with the font size, as worked out in
                        // getStrokeWidth.
                        drawable.setStrokeWidth(getStrokeWidth(maxTextSize));
                    ((AutoScaleTextView)textview).setScaleByDrawable(true);
                    textview.setBackgroundDrawable(new BitmapDrawable(getImageAligned(drawable,(int)availableSpaceRect.right,(int)availableSpaceRect.bottom)));
                }
                ((AutoScaleTextView)textview).setMeasureDimension((int)availableSpaceRect.right, (int)availableSpaceRect.bottom);
                return;
            }
            ((AutoScaleTextView)textview).setScaleByDrawable(false);
            // Leaving max-size mode drops the bitmap background so the view draws its own text
            // again.
            textview.setBackgroundDrawable(null);

            // The bound is reset because the API 19–20 path may have set it to MAX_TEXTSIZE.
            maxTextSize = getMaxTextSize();
            paint.set(textview.getPaint());


        // Bisection Method
            while ((maxTextSize - minTextSize) > threshold) {
                size = (minTextSize + maxTextSize) / 2;

                if (testSize(rect,size, text, targetWidth)) {
                    minTextSize = size;
                } else {
                    maxTextSize = size;
                }
            }

            // Step down until the text fits
            while(size>0&&!testSize(rect,size, text, targetWidth)) {
                size = size - 1;
            }

            // A further 1 px is taken off the size that fits before it is applied.
            size = size - 1;

            textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

    }

    }
    /**
     * Widens the bitmap to MathUtil.align2(w, 16) and scales the height by the same ratio, so the
     * drawable keeps its aspect. For example, if that gives 208 for w = 200, the scale is 1.04 and
     * h = 100 becomes 104.
     */
    private Bitmap getImageAligned(final Drawable drawable, int w, int h) {

        final int align_w = MathUtil.align2(w,16);
        float scale       = (float) align_w / w;
        final int align_h = Math.round(scale * h);
        return rasterize(drawable,align_w,align_h);
    }
    /**
     * Reused by every rasterize call; setBitmap points it at the new bitmap each time.
     */
    private final Canvas _Canvas = new Canvas();
    public Bitmap rasterize(final Drawable drawable, int w, int h) {
        final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        _Canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, w, h);
        // Saving and restoring stop any transform or clip the drawable applies from carrying over
        // to the next bitmap drawn on this shared canvas.
        final int save_count = _Canvas.save();
        drawable.draw(_Canvas);
        _Canvas.restoreToCount(save_count);
        return bitmap;
    }
    /**
     * Up to 27 sp the stroke is 1 dp. Above that it grows by 1 dp per 15 sp, so 42 sp gives 1 +
     * 15/15 = 2 dp. On API 19 and lower, sizes over 256 px get a fifth of that width.
     */
    private float  getStrokeWidth(float size){
        int fakeSize = 0;

            fakeSize = px2sp(textview.getContext(),size);
        float defaultStrokeWidth = 1f;

        defaultStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,defaultStrokeWidth,textview.getResources().getDisplayMetrics());

        if(fakeSize <= 27){
            return defaultStrokeWidth;
        }

        fakeSize -= 27;

        float percentage = fakeSize / 15f + 1f;
        float newWidth = defaultStrokeWidth * percentage;
        if(Build.VERSION.SDK_INT <= 19 && size > 256) {
            newWidth /= 5f;
        }
        return newWidth;
    }
    /**
     * Divides by the scaled density and rounds half up; for example, 62 px at 3.0 gives 20.67 +
     * 0.5, truncated to 21.
     */
    public int px2sp(Context context, float pxValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }
}
