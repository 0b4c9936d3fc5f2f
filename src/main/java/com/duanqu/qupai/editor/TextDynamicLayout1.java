/*
 * Picks a font size for text typed into an AutoScaleEditText in text-only mode. Single-line text
 * longer than 7 characters is shrunk in 2 px steps, starting from twice its size, until it fits
 * the width less 50 px. Multi-line text is bisected against isContains and the same single-line
 * width margin. The limitLength field carries state between calls: once text has overflowed, every
 * later call at that length or longer reruns the descent without first checking whether the text
 * already fits.
 */
package com.duanqu.qupai.editor;

import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import com.duanqu.qupai.utils.CompatUtil;
import com.duanqu.qupai.widget.AutoScaleEditText;

public class TextDynamicLayout1 extends TextLayout {

    private AutoScaleEditText mTextview;
    /**
     * Length of the text when it first overflowed; 0 means no overflow has been recorded. It is
     * reset when the text becomes shorter than it.
     */
    private int limitLength;

    public TextDynamicLayout1(final TextView textView, Typeface typeface, int dColor, int color, int dStrokeColor, int strokeColor, float strokeWidth, float angle, float textsize, boolean textonly) {
        super(textView, typeface, dColor, color, dStrokeColor, strokeColor, strokeWidth, angle, textsize, textonly);
        // The view must be an AutoScaleEditText, or this cast throws ClassCastException.
        mTextview = (AutoScaleEditText) textView;
        mTextview.setStroke(strokeWidth, strokeColor);
        mTextview.setOnMeasureListener(listener);
    }

    @Override
    public void setTextStrokeColor(int color) {
        mTextview.setStroke(color);
    }

    @Override
    public float getTextStrokeWidth() {
        return mTextview.getTextStrokeWidth();
    }

    @Override
    protected void refitTextForTextOnly(CharSequence text, int availableWidth) {
        if (text == null || text.length() == 0) {
            return;
        }
        paint.set(textview.getPaint());
        /**
         * 判断是否存在换行
         */
        String textStr = text.toString();
        if (!textStr.contains("\n")) {
            int mx = text.length();
            // Single-line text of 7 characters or fewer is never resized here.
            final int min = 7;

            if (mx > min) {
                if (limitLength > mx) {
                    limitLength = 0;
                }

                float targetWidth = 0;

                if (limitLength == 0) {
                    targetWidth = StaticLayout.getDesiredWidth(text, paint);
                    // The text fits with the 50 px margin at the current size, so nothing changes
                    // and limitLength stays 0.
                    if (targetWidth < (availableWidth - 50)) {
                        return;
                    } else {
                        if (limitLength == 0) {
                            limitLength = mx;
                        }

                    }
                }
                float size = paint.getTextSize();

                // Starting at double the size lets short text grow as well: 30 px starts at 60 and
                // tries 58, 56 and so on until the width fits or the size falls to 2.
                size = 2 * size;

                final float step = 2;
                do {
                    paint.setTextSize(size);
                    targetWidth = StaticLayout.getDesiredWidth(text, paint);
                    Log.d("TEXTW", "text width : " + targetWidth + " size : " + size);
                    // For an available width of 50 px or less this condition stays true for every
                    // size, so the search also stops at the step size.
                    if (targetWidth > (availableWidth - 50) && size > step)
                        size -= step;
                } while (targetWidth > (availableWidth - 50) && size > step);
                textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }else {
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
                int lineCount = staticLayout.getLineCount();
                if(lineCount > 1) {
                    rect.bottom = staticLayout.getHeight(); //计算文本高度 （仅计算多行，单行不允许换行不然背景太别扭）
                    rect.right = getMaxWidth(staticLayout);//计算文本宽度
                    rect.offsetTo(0,0);
                    if(!isContains(rect)) {
                        maxTextSize = size;
                        continue;
                    }
                }else {
                    // A one-line result is judged only by width: a line under the margin raises
                    // the lower bound, and anything wider ends the search at this size.
                    if(staticLayout.getLineWidth(0) < availableWidth - 50) {
                        minTextSize = size;
                    } else {
                        break;
                    }
                    continue;

                }
                minTextSize = size;
            }

            // No midpoint was tried, so the size stays as it is.
            if(size <= 0)
            {
                return;
            }


            // Applies 1 px below the last size tried.
            textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, size-1);
        }



    }
}
