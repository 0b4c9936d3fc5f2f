/*
 * Sizes the text of an AutoScaleEditText so it fits a box, and pads the view so the text lands at
 * a position scaled to the current parent size. Callers store the box size and padding (mWidth,
 * mHeight, mLeft…) and, through resore, the parent size those values were taken in (lpw/lph). Each
 * measure pass of the view runs the listener, which scales that geometry, searches for a text size
 * in refitText via testSize, and sets the padding. In text-only mode while editing,
 * refitTextForTextOnly fits the text to the screen width instead. paint, availableSpaceRect and
 * staticLayout are scratch state shared by these methods, so getStaticLayout returns whatever
 * layout the last search built.
 */
package com.duanqu.qupai.editor;

import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.duanqu.qupai.utils.CompatUtil;
import com.duanqu.qupai.widget.AutoScaleEditText;

public class TextDynamicLayout1{

    private StaticLayout staticLayout;
    private TextView textview;
    private boolean isEditCompleted;
    /**
     * Parent size that the stored geometry was expressed in; zero means unknown, and the next
     * measure pass records the current parent size here.
     */
    private int lpw;
    private int lph;

    /**
     * Box size in the coordinates of lpw/lph; before scaling it is also the width the text is laid
     * out in.
     */
    private int mHeight;
    private int mWidth;
    /**
     * Padding values in the coordinates of lpw/lph, scaled on each measure pass.
     */
    private int mTop;
    private int mLeft;
    private int mRight;
    private int mBottom;
    /**
     * Width of the previous fit, used to scale the upper bound of the next size search.
     */
    private int lastWidth;
    private boolean isMirror;
    private float textAngle;
    private boolean isTextOnly;
    private int lastHeight;
    /**
     * Box size after scaling to the current parent; these become the available space for fitting.
     */
    private int newHeight;
    private int newWidth;
    private int currentColor,defaultColor;
    private int currentStrokeColor,defaultStrokeColor;
    /**
     * Character count at which single-line text-only input first overflowed; zero means not yet
     * recorded.
     */
    private int limitLength;
    
    
    public void setEditCompleted(boolean isEditCompleted) {
        this.isEditCompleted = isEditCompleted;
    }

    public int getmWidth() {
        return mWidth;
    }

    public void setmWidth(int mWidth) {
        this.mWidth = mWidth;
    }

    public int getmHeight() {
        return mHeight;
    }

    public void setmHeight(int mHeight) {
        this.mHeight = mHeight;
    }

    public int getmTop() {
        return mTop;
    }

    public void setmTop(int mTop) {
        this.mTop = mTop;
    }

    public void setmBottom(int mBottom) {
        this.mBottom = mBottom;
    }

    public int getmLeft() {
        return mLeft;
    }

    public void setmLeft(int mLeft) {
        this.mLeft = mLeft;
    }

    public void setmRight(int mRight) {
        this.mRight = mRight;
    }

    public void setMirror(boolean isMirror) {
        // Mirroring negates the rotation angle; the measure listener also swaps the left and right
        // padding.
        textview.setRotation(isMirror?-textAngle:textAngle);
        this.isMirror = isMirror;
    }

    public boolean getMirror() {
        return isMirror;
    }

    /**
     * Records the parent size the geometry belongs to. lastWidth is reset to mWidth so the next
     * search's bound ratio starts from the unscaled width.
     */
    public void resore(int lpw,int lph) {
        this.lpw = lpw;
        this.lph = lph;
        lastWidth = mWidth;
    }

    public StaticLayout getStaticLayout() {
        return staticLayout;
    }
    
    public void setVisibility(int visibility){
        textview.setVisibility(visibility);
    }
    
    /**
     * The view must be an AutoScaleEditText, or the casts below throw ClassCastException. The
     * initial size comes from applyDimension, and the angle is kept so setMirror can negate it.
     */
    public TextDynamicLayout1(TextView textview,Typeface typeface,int defaultColor,int currentColor, int defaultStrokeColor,int currentStrokeColor,float strokeWidth, float angle,float textSize,boolean textOnly) {
        isTextOnly = textOnly;
        this.textview = textview;
        if(typeface != null)
            textview.setTypeface(typeface);
        this.defaultColor = defaultColor;
        this.currentColor = currentColor;
        this.currentStrokeColor = currentStrokeColor;
        this.defaultStrokeColor = defaultStrokeColor;
        paint = new TextPaint();
        float autoscaleTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15,
                textview.getResources().getDisplayMetrics());
        textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, autoscaleTextSize);
        textview.setTextColor(currentColor);
        textview.setRotation(angle);
        textAngle = angle;
        ((AutoScaleEditText)textview).setStroke(strokeWidth,currentStrokeColor);
        ((AutoScaleEditText)textview).setOnMeasureListener(listener);
    }

   

    public void setText(CharSequence text) {
        textview.setText(text);
        Log.d("AutoScaleTextView", "AutoScaleTextView setText : mw : "+textview.getMeasuredWidth()+" mh : "+textview.getMeasuredHeight()+
                " width : " +textview.getWidth()+" height : "+ textview.getHeight());
    }

    public void setTypeface(Typeface typeface) {
        textview.setTypeface(typeface);
    }

    public void setTextColor(int color) {
        currentColor = color;
        textview.setTextColor(currentColor);
    }

    public void setTextStrokeColor(int color) {
        currentStrokeColor = color;
        ((AutoScaleEditText)textview).setStroke(currentStrokeColor);
    }
    
    public int getDefaultColor(){
        return defaultColor;
    }
    
    public int getDefaulStrokeColor(){
        return defaultStrokeColor;
    }

    /**
     * Empty text comes back as null, so the fitting methods treat it like missing text.
     */
    public CharSequence getText() {
        CharSequence text = textview.getText();
        if(TextUtils.isEmpty(text))
            return null;
        else
            return text;
    }

    public float getTextSize() {
       
        return textview.getTextSize();
    }

    public int getTextColor() {
        return currentColor;
    }
    
    public int getTextStrokeColor(){
        return currentStrokeColor;
    }

    public Typeface getTypeface() {
        return textview.getTypeface();
    }
    
    public float getTextStrokeWidth(){
        return ((AutoScaleEditText)textview).getTextStrokeWidth();
    }

    /**
     * Called on each measure of the view with the parent measure specs.
     */
    private AutoScaleEditText.OnMeasureListener listener = new AutoScaleEditText.OnMeasureListener() {
        
        @Override
        public void measure(int widthMeasureSpec, int heightMeasureSpec, float scale) {
            Log.d("AutoScaleTextView", "AutoScaleTextView onMeasure : mw : "+textview.getMeasuredWidth()+" mh : "+textview.getMeasuredHeight()+" scale : "+scale+
                    " width : " +textview.getWidth()+" height : "+ textview.getHeight());
            
            // Text-only mode while editing: the bounds are the parent width minus 50 in both
            // directions, and the text is refit only once the parent is at least as wide as the
            // screen.
            if(isTextOnly && !isEditCompleted){
                int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
                availableSpaceRect.bottom = parentWidth-50;
                availableSpaceRect.right =parentWidth-50;
                if(parentWidth >= textview.getResources().getDisplayMetrics().widthPixels)
                    refitTextForTextOnly(getText(), textview.getResources().getDisplayMetrics().widthPixels);
            }else{
                int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
                int parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);
                int top,bottom,left,right;
                top = bottom = left = right = 0;
                // Once editing is done with no box size set, the reference parent size is used as
                // the box, so the text fills it.
                if(isEditCompleted && (mWidth == 0 || mHeight == 0)){
                    mWidth = lpw;
                    mHeight = lph;
                }
                //获取宽高scale
                if((lpw != 0 && lph != 0)){
                    // Scale factors from the reference size to the current parent. Example: lpw
                    // 720, parentWidth 1080 gives wrotate 1.5, so mWidth 200 becomes 300 and mLeft
                    // 40 becomes left 60.
                    float wrotate = ((float)parentWidth/lpw);
                    float hrotate = ((float)parentHeight/lph);
                    int szWidth = (int)(mWidth*wrotate);
                    int szHeight = (int)(mHeight*hrotate);
                    newWidth=szWidth;
                    newHeight=szHeight;
                    // newWidth equals szWidth here, so the factor newWidth/szWidth is 1 and the
                    // padding is just the stored value times the scale factor.
                    left = (int) (mLeft*wrotate*newWidth/szWidth);
                    top = (int) (mTop*hrotate*newHeight/szHeight);
                    right = (int) (mRight*wrotate*newWidth/szWidth);
                    bottom = (int) (mBottom*hrotate*newHeight/szHeight);
                    // Under mirroring the left and right padding swap, so the text sits on the
                    // opposite side.
                    if(isMirror){
                        int temp = left;
                        left = right;
                        right = temp;
                    }
                }else{
                    // First pass with no reference size: the geometry is used unscaled and the
                    // current parent becomes the reference.
                    newWidth = mWidth;
                    newHeight = mHeight;
                    lpw = parentWidth;
                    lph = parentHeight;
                    lastWidth = mWidth;
                    top = mTop;
                    left = mLeft;
                    right = mRight;
                    bottom = mBottom;
                }
                //变换后宽高
                
                availableSpaceRect.right =newWidth;
                availableSpaceRect.bottom = newHeight;
                // Builds staticLayout at the chosen size, or sets it to null when there is no box
                // or no text, which skips the centering below.
                refitText(getText());
                lastWidth = newWidth;
                lastHeight = newHeight;
                if(staticLayout != null){
                    int textWidth = staticLayout.getWidth();
                    // Shifts both horizontal paddings by half the gap between the box width and
                    // the layout width.
                    left = left + (newWidth - textWidth)/2;
                    right = right + (newWidth - textWidth)/2;
                    
                }
                //设置padding 调整中心点 
                textview.setPadding(left,top, right, bottom);
            }
        }
    };

    TextPaint paint;
    private final RectF availableSpaceRect = new RectF();
    
    /**
     * Width of the widest laid-out line, with each edge cut to an int before subtracting; the
     * result is -1 when there are no lines. staticLayout must be non-null.
     */
    private int getMaxWidth(){
        int maxWidth = -1;
        for (int i = 0; i < staticLayout.getLineCount(); i++) {
            if (maxWidth < staticLayout.getLineRight(i) - staticLayout.getLineLeft(i)) {
                maxWidth = (int) staticLayout.getLineRight(i) - (int)staticLayout.getLineLeft(i);
            }
        }
        return maxWidth;
    }
    
    /**
     * Single-line text longer than 7 characters is shrunk step by step until it fits width minus
     * 50. Text containing a newline is bisected in size against the available space. Null or empty
     * text does nothing.
     */
    public void refitTextForTextOnly(CharSequence source, int width) {
        if (source !=null  && source.length() != 0) {
            
             paint.set(textview.getPaint());
            
             if(!source.toString().contains("\n")){
                 int length = source.length();
                 if(length > 7){
                     // When the text gets shorter than the recorded overflow length, the record is
                     // cleared so the fits-already check runs again.
                     if(limitLength > length){
                         limitLength = 0;
                     }
                     float textSize,textWidth;
                     textSize = textWidth = 0;
                     if(limitLength == 0){
                         // Text that fits at the current size is left alone. Otherwise its length
                         // is recorded, and later calls with at least that many characters skip
                         // this check.
                         textWidth = StaticLayout.getDesiredWidth(source, paint);
                         if(textWidth < width-50){
                             return;
                         }
                         if(limitLength == 0){
                             limitLength = length;
                         }
                     }
                     // Starts at double the current size and drops by 2 px until the width fits.
                     // Example: from 40 px it tries 80, 78, 76… and keeps the first size that
                     // fits.
                     textSize = paint.getTextSize();
                     textSize*=2;
                     do{
                         paint.setTextSize(textSize);
                         textWidth = StaticLayout.getDesiredWidth(source, paint);
                         Log.d("TEXTW", "text width : "+textWidth+" size : "+textSize);
                         if(textWidth > width-50)
                             textSize -= 2;
                     }while(textWidth > width-50);
                     textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                     
                 }
                 paint.getTextSize();
                 return;
             }
    
            // Multi-line path: bisection between 0 and the larger of the current size and 10sp.
            final float threshold = 0.5f; // How close we have to have the bounding box
                                            // to the available space.
         
            float lowerBound = 0;
            
            float upperBound = textview.getTextSize();
            float maximumTextSizePixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                    textview.getResources().getDisplayMetrics());
            upperBound = Math.max(upperBound, maximumTextSizePixels);

            float position = 0;

            final RectF textRect = new RectF();

            while ((upperBound - lowerBound) > threshold) {

                position = (lowerBound + upperBound) / 2;

                paint.setTextSize(position);
                float lineSpacing[] = new float[2];
                CompatUtil.generateSpacingmultAndSpacingadd(lineSpacing, textview);
                staticLayout = generateStaticLayout(source, paint, width, Layout.Alignment.ALIGN_CENTER,
                        lineSpacing[0] , lineSpacing[1] , true);
                int count = staticLayout.getLineCount();

                // Multi-line layouts are checked against availableSpaceRect. A single-line result
                // raises the lower bound while it is narrower than width minus 50; otherwise the
                // search stops at that size.
                if (count > 1) {
                    textRect.bottom = staticLayout.getHeight();

                    textRect.right = getMaxWidth();

                    textRect.offsetTo(0, 0);

                    if (availableSpaceRect.contains(textRect)) {
                        // may be too small, don't worry we will find the best
                        // match
                        lowerBound = position;
                    } else {
                        // too big, can worry, go smaller
                        upperBound = position;
                    }
                    
                }else{
                    if(staticLayout.getLineWidth(0) < width-50){
                        lowerBound = position;
                        continue;
                    }else{
                        break;
                    }
                }

            }

            // position is still 0 only when the loop never ran, so the size is left unchanged.
            if (position <= 0) {
                return;
            }
            position-=1;
            textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, position);

        }
    }

    /**
     * Fits the text into newWidth × newHeight, laid out at newWidth. When the box has no area or
     * there is no text, staticLayout is cleared instead.
     */
    private void refitText(CharSequence source ) {
        Log.d("AutoScaleTextView", "newWidth : "+newWidth+" newheight : "+newHeight+" text : " +source);
        
        int targetWidth = newWidth;
        int targetHeight = newHeight;

        if ((targetWidth > 0 && targetHeight > 0) && source !=null  && source.length() != 0) {
            
 
             final float threshold = 0.5f; // How close we have to have the bounding box
                                            // to the available space.
         
            float lowerBound = 0;
            
           
        
            float upperBound = textview.getTextSize();
            // A zero size becomes 500. The bound is then scaled by how much the box grew and
            // doubled, and cut to an int. Example: size 30, lastWidth 200, newWidth 300 gives 30 ×
            // 1.5 × 2 = 90.
            upperBound = upperBound==0?500:upperBound;
            upperBound = (int)(((float)newWidth/(lastWidth==0?newWidth:lastWidth))*upperBound*2);

            float position = 0;

            final RectF textRect = new RectF();
            
            paint.set(textview.getPaint());

            // Bisection stops once the bounds are within 0.5 px.
            while ((upperBound - lowerBound) > threshold) {

                position = (lowerBound + upperBound) / 2;

                if (testSize(textRect, position, source, targetWidth)) {
                    // may be too small, don't worry we will find the best
                    // match
                    lowerBound = position;
                } else {
                    // too big, can worry, go smaller
                    upperBound = position;
                }
            }

            // Bisection can end on a size that does not fit, so this steps down 1 px until
            // testSize passes or the size reaches 0. It also leaves staticLayout at the last size
            // tested.
            while(position>0&&!testSize(textRect, position, source, targetWidth)){
                position-=1;
            }
            Log.d("ScaleText","size : "+position+"availableSpaceRect : "+availableSpaceRect.toString()+"text rect : "+textRect.toString());
            // The size applied is one pixel below the last size tested.
            position -= 1;
            textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, position);

        }else{
            staticLayout = null;
        }
    }

    /**
     * Lays the text out centered at the given size and width, using line spacing from CompatUtil,
     * and checks its height and widest line against availableSpaceRect with both rects anchored at
     * 0,0. It overwrites paint's size and staticLayout. RectF.contains returns false when
     * availableSpaceRect is empty.
     */
    private boolean testSize(RectF textRect, float position, CharSequence source,int width) {

        paint.setTextSize(position);
        float lineSpacing[] = new float[2];
        CompatUtil.generateSpacingmultAndSpacingadd(lineSpacing, textview);
        staticLayout = generateStaticLayout(source, paint, width, Layout.Alignment.ALIGN_CENTER,
                lineSpacing[0] , lineSpacing[1] , true);

        textRect.bottom = staticLayout.getHeight();

        textRect.right = getMaxWidth();

        textRect.offsetTo(0, 0);

        return (availableSpaceRect.contains(textRect));

    }


    /**
     * The StaticLayout constructor is deprecated in newer APIs, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    static StaticLayout generateStaticLayout(CharSequence source, TextPaint paint, int width,
			Layout.Alignment align, float spacingmult, float spacingadd, boolean includepad) {

		return new StaticLayout(source, paint, width, align, spacingmult, spacingadd, includepad);

	}
}
