/*
 * Fits a text view's font size to a box and pads the view so the text lands in that box, redoing
 * both on every measure pass. The view's measure listener scales the stored box and insets from
 * the reference parent size to the current one. It then calls refitText, which bisects the size
 * with testSize, and centres the widest line through the padding. availableSpaceRect, the scratch
 * paint and staticLayout are shared by these steps, and staticLayout holds the layout of the last
 * size tried. Subclasses supply the fit for a caption being typed and the stroke colour handling.
 */
package com.duanqu.qupai.editor;

import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.duanqu.qupai.utils.CompatUtil;
import com.duanqu.qupai.widget.AutoScaleEditText;
import com.duanqu.qupai.widget.AutoScaleTextView;

/**
 * The text of an overlay: fits the text size of an AutoScaleTextView or AutoScaleEditText into a
 * text box and pads the view so that the text sits in that box.
 *
 * The box (setTextWidth/Height, insets setTextLeft/Top/Right/Bottom) is given for a reference
 * parent size; on each measure it is scaled by the ratio of the parent's size to that reference.
 * resore() sets the reference; otherwise the first measure takes the parent's size as it. A text-
 * only caption that is still being edited is fitted to the screen width instead of a box.
 */
public abstract class TextLayout {

    /**
     * Upper bound of the text size in pixels when the template gives none.
     */
    protected static final float MAX_TEXTSIZE = 500;

    /**
     * Template coordinates, the text size among them, are on a grid 640 units wide.
     */
    private static final float TEMPLATE_WIDTH = 640f;

    /**
     * The view being sized: its paint seeds the scratch paint, and setTextSize on it is the only
     * place a fitted size is applied.
     */
    protected final TextView textview;
    /**
     * Scratch paint, copied from the view at the start of each fit, so trial sizes never touch the
     * view's own paint.
     */
    protected final TextPaint paint = new TextPaint();
    /**
     * Layout of the last size testSize tried, which is not always the size finally set; it is null
     * before any fit and when there is no text or no box.
     */
    protected StaticLayout staticLayout;
    /**
     * The box the text is fitted in, at the origin: right is its width, bottom its height.
     */
    protected final RectF availableSpaceRect = new RectF();

    /**
     * Fixed at construction; together with isEditCompleted being false it sends measure down the
     * screen-width path.
     */
    private final boolean isTextOnly;
    /**
     * Starts false; setEditCompleted changes it and requests a layout, so the next measure
     * switches between the two paths.
     */
    private boolean isEditCompleted;
    private boolean isMirror;
    private boolean useMaxSize;
    /**
     * Template rotation in degrees; setMirror applies it negated.
     */
    private final float textAngle;
    /**
     * Upper bound of the bisection in refitText, in pixels.
     */
    private final float maxTextSize;

    /**
     * Template colours, only handed back by getDefaultColor and getDefaulStrokeColor; currentColor
     * follows setCurrentColor.
     */
    private final int defaultColor;
    private final int defaultStrokeColor;
    private int currentColor;

    /**
     * Box size and insets as set, in the reference parent's pixels; they change only through the
     * setters and the fill-in for a finished caption.
     */
    private int mWidth, mHeight, mTop, mLeft, mRight, mBottom;
    /**
     * Reference parent size of the box.
     */
    private int lpw, lph;

    /**
     * textsize is on the 640 grid; a value of 0 or less leaves the view's size as it is and caps
     * fitting at MAX_TEXTSIZE.
     */
    public TextLayout(TextView textView, Typeface typeface, int dColor, int color, int dStrokeColor,
                      int strokeColor, float strokeWidth, float angle, float textsize, boolean textonly) {
        textview = textView;
        isTextOnly = textonly;
        defaultColor = dColor;
        currentColor = color;
        defaultStrokeColor = dStrokeColor;
        textAngle = angle;

        if (typeface != null) {
            textview.setTypeface(typeface);
        }

        // The template size is on the 640 grid and scaled to the screen width, like the box.
        final int screen_width = textview.getResources().getDisplayMetrics().widthPixels;
        // For example textsize 64 on a 1080 px wide screen gives 64 / 640 * 1080 = 108 px.
        maxTextSize = textsize > 0 ? textsize / TEMPLATE_WIDTH * screen_width : MAX_TEXTSIZE;
        if (textsize > 0) {
            textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
        }

        textview.setTextColor(color);
        textview.setRotation(angle);
    }

    /**
     * Runs in each measure of the text view, before the view measures itself.
     */
    protected final AutoScaleTextView.OnMeasureListener listener = new AutoScaleTextView.OnMeasureListener() {
        @Override
        public void measure(int widthMeasureSpec, int heightMeasureSpec) {
            // Only the sizes of the two specs are used, whatever their modes.
            final int pw = View.MeasureSpec.getSize(widthMeasureSpec);
            final int ph = View.MeasureSpec.getSize(heightMeasureSpec);

            if (isTextOnly && !isEditCompleted) {
                // While typed, a caption may take the whole screen width less a 50 px margin.
                final int screen_width = textview.getResources().getDisplayMetrics().widthPixels;
                availableSpaceRect.set(0, 0, pw - 50, pw - 50);
                // A pass narrower than the screen leaves the text size as it was.
                if (pw >= screen_width) {
                    refitTextForTextOnly(getText(), screen_width);
                }
                // Returns before the padding step, so a caption being typed keeps whatever padding
                // it had.
                return;
            }

            // A finished caption with no box of its own fills its reference size.
            if (isEditCompleted && (mWidth == 0 || mHeight == 0)) {
                // Before any reference size is known lpw and lph are 0, so the box is only filled
                // in on a later measure.
                mWidth = lpw;
                mHeight = lph;
            }

            int width, height, left, top, right, bottom;
            // First measure without resore: the parent becomes the reference, the scale is 1 and
            // the stored values are used as they are.
            if (lpw == 0 || lph == 0) {
                lpw = pw;
                lph = ph;
                width = mWidth;
                height = mHeight;
                left = mLeft;
                top = mTop;
                right = mRight;
                bottom = mBottom;
            } else {
                // Example: a box 300 wide given for a 600 px parent and measured in a 900 px
                // parent has sx = 1.5 and width 450; the int casts truncate.
                final float sx = (float) pw / lpw;
                final float sy = (float) ph / lph;
                width = (int) (mWidth * sx);
                height = (int) (mHeight * sy);
                left = (int) (mLeft * sx);
                top = (int) (mTop * sy);
                right = (int) (mRight * sx);
                bottom = (int) (mBottom * sy);
            }
            // A mirrored overlay has its box on the other side.
            if (isMirror) {
                int temp = left;
                left = right;
                right = temp;
            }

            // The box sits at the origin; where it lands in the view comes from the padding, not
            // from this rectangle.
            availableSpaceRect.set(0, 0, width, height);
            refitText(getText());

            // staticLayout is null when the text is empty or the scaled box is empty, and then the
            // padding is the bare insets.
            if (staticLayout != null) {
                // The unused width is shared by both sides, so the text stays centred in the box.
                final int text_width = getMaxWidth(staticLayout);
                // E.g. a box 450 wide with a widest line of 300 adds 75 to both left and right.
                left += (width - text_width) / 2;
                right += (width - text_width) / 2;
            }
            // Top and bottom are the scaled insets alone; only the two horizontal sides get the
            // centring share.
            textview.setPadding(left, top, right, bottom);
        }
    };

    /**
     * Sets the largest text size at which the text fits the box; with no text or no box there is
     * no layout.
     */
    protected void refitText(CharSequence text) {
        if (text == null || availableSpaceRect.isEmpty()) {
            staticLayout = null;
            return;
        }
        // Layouts wrap at the box width, so a fit only has to check the height and the widest line
        // against the box.
        final int target_width = (int) availableSpaceRect.right;
        final RectF rect = new RectF();
        // Copies typeface, flags and the other paint settings from the view, so that trial
        // measurements match what the view draws.
        paint.set(textview.getPaint());

        // Bisection between 0 and the largest size, then down in whole pixels until it fits.
        float lower = 0;
        float upper = getMaxTextSize();
        float size = 0;
        // Stops once the range is within half a pixel; with an upper bound of 108 that takes 8
        // halvings.
        while ((upper - lower) > 0.5f) {
            size = (lower + upper) / 2;
            // A fit raises the lower bound and a miss lowers the upper one; size ends at the last
            // midpoint, which may have missed.
            if (testSize(rect, size, text, target_width)) {
                lower = size;
            } else {
                upper = size;
            }
        }
        // Steps down from that midpoint in whole pixels until a size fits, stopping at 1 even if
        // none does; when it stops on a fit, staticLayout holds the layout at that size.
        while (size > 1 && !testSize(rect, size, text, target_width)) {
            size -= 1;
        }
        // One pixel less as a margin.
        textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size - 1, 1));
    }

    /**
     * Fits the text of a caption that is being typed into availableWidth.
     */
    protected abstract void refitTextForTextOnly(CharSequence text, int availableWidth);

    public abstract float getTextStrokeWidth();

    public abstract void setTextStrokeColor(int color);

    /**
     * Builds staticLayout for the text at size and width; true when it fits in the box.
     */
    protected boolean testSize(RectF rect, float size, CharSequence text, int targetWidth) {
        // The size stays set on the shared scratch paint after the call.
        paint.setTextSize(size);
        float[] spacing = new float[2];
        // Line spacing is read from the view on every try, as multiplier then extra, the order
        // StaticLayout takes them, so trial lines are spaced as the view spaces them.
        CompatUtil.generateSpacingmultAndSpacingadd(spacing, textview);
        // Each call replaces staticLayout, which is how refitText and the measure listener get a
        // layout without building another one.
        staticLayout = generateStaticLayout(text, paint, targetWidth, Layout.Alignment.ALIGN_CENTER,
                spacing[0], spacing[1], true);
        rect.bottom = staticLayout.getHeight();
        rect.right = getMaxWidth(staticLayout);
        // Keeps the measured rectangle at the origin like the box, so the containment test
        // compares sizes only.
        rect.offsetTo(0, 0);
        return isContains(rect);
    }

    /**
     * RectF.contains has inclusive edges, so text exactly as wide or as tall as the box still
     * fits; subclasses may override this test.
     */
    protected boolean isContains(RectF rect) {
        return availableSpaceRect.contains(rect);
    }

    /**
     * Width of the widest line; -1 when there is no line.
     */
    protected int getMaxWidth(StaticLayout layout) {
        int max_width = -1;
        // Each end of a line is truncated to an int before subtracting, e.g. a line from 10.7 to
        // 90.2 counts as 90 - 10 = 80.
        for (int i = 0; i < layout.getLineCount(); i++) {
            int w = (int) layout.getLineRight(i) - (int) layout.getLineLeft(i);
            if (max_width < w) {
                max_width = w;
            }
        }
        return max_width;
    }

    /**
     * With includepad true, the layout's height includes the font's extra top and bottom padding,
     * and testSize compares that height with the box.
     */
    protected static StaticLayout generateStaticLayout(CharSequence source, TextPaint paint, int width,
                                                       Layout.Alignment align, float spacingmult,
                                                       float spacingadd, boolean includepad) {
        return new StaticLayout(source, paint, width, align, spacingmult, spacingadd, includepad);
    }

    /**
     * The largest text size the box may get, in pixels.
     */
    public float getMaxTextSize() {
        return maxTextSize;
    }

    /**
     * When set, text that fits the box at the largest size is drawn as a whole text box.
     */
    public void setUseMaxSize(boolean value) {
        useMaxSize = value;
    }

    public boolean isUseMaxSize() {
        return useMaxSize;
    }

    /**
     * The layout request makes the listener run again, so the caption moves from the screen-width
     * fit to its box.
     */
    public void setEditCompleted(boolean value) {
        isEditCompleted = value;
        textview.requestLayout();
    }

    /**
     * The box setters only store values; they take effect at the next measure, such as the one a
     * setEditCompleted or setMirror call requests.
     */
    public void setTextWidth(int value) {
        mWidth = value;
    }

    public void setTextHeight(int value) {
        mHeight = value;
    }

    public void setTextTop(int value) {
        mTop = value;
    }

    public void setTextLeft(int value) {
        mLeft = value;
    }

    public void setTextRight(int value) {
        mRight = value;
    }

    public void setTextBottom(int value) {
        mBottom = value;
    }

    /**
     * Sets the parent size that the box was given for.
     */
    public void resore(int width, int height) {
        // Call this before the first measure; afterwards only this method overwrites lpw and lph,
        // since the listener sets them only while one of them is 0.
        lpw = width;
        lph = height;
    }

    /**
     * A mirrored text turns the other way and has its box on the other side.
     */
    public void setMirror(boolean value) {
        isMirror = value;
        textview.setRotation(value ? -textAngle : textAngle);
        // The next measure swaps the left and right insets; changing the rotation alone would not
        // move the box.
        textview.requestLayout();
    }

    public void setVisibility(int visibility) {
        textview.setVisibility(visibility);
    }

    public void setText(CharSequence text) {
        textview.setText(text);
    }

    /**
     * @return the text, or null when there is none
     */
    public CharSequence getText() {
        CharSequence text = textview.getText();
        // Mapping empty text to null is what makes refitText drop staticLayout.
        return TextUtils.isEmpty(text) ? null : text;
    }

    public float getTextSize() {
        return textview.getTextSize();
    }

    public void setTypeface(Typeface typeface) {
        textview.setTypeface(typeface);
    }

    public Typeface getTypeface() {
        return textview.getTypeface();
    }

    public void setCurrentColor(int color) {
        currentColor = color;
        // The field and the view change together; getTextColor reads the field, not the view.
        textview.setTextColor(color);
    }

    public int getTextColor() {
        return currentColor;
    }

    public int getTextStrokeColor() {
        // Any other view is cast to AutoScaleTextView, so the view must be one of the two types or
        // this throws ClassCastException.
        if (textview instanceof AutoScaleEditText) {
            return ((AutoScaleEditText) textview).getTextStrokeColor();
        }
        return ((AutoScaleTextView) textview).getTextStrokeColor();
    }

    public int getDefaultColor() {
        return defaultColor;
    }

    public int getDefaulStrokeColor() {
        return defaultStrokeColor;
    }
}
