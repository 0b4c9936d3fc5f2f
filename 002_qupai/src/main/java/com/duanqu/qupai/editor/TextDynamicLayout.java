/*
 * Wraps an AutoScaleTextView so that a caption's font size is fitted to a target box each time the
 * view is measured. The constructor applies the typeface, color, stroke and rotation, and
 * registers the measure listener. The listener handles text-only captions separately: it fits them
 * to the screen width. For other captions it scales the stored box and padding (mWidth, mLeft,
 * ...) by the ratio of the new parent size to a reference size, which comes from resore or from
 * the first measure. Every fitting step is a binary search over text size that rebuilds the shared
 * paint and staticLayout, so getStaticLayout returns the layout from the last size tried. The
 * m-setters and resore act only on the next measure.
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
import com.duanqu.qupai.widget.AutoScaleTextView;

public class TextDynamicLayout {

	/**
	 * Box the text must fit in, anchored at the origin. The listener resizes it on every measure,
	 * and the fitting methods test each trial layout's rectangle against it.
	 */
	private final RectF availableSpaceRect = new RectF();
	private boolean isEditCompleted;
	TextPaint paint;
	/**
	 * lpw and lph hold the reference parent size that the stored box was defined against; zero in
	 * either means there is no reference yet. newWidth and newHeight hold the box scaled for the
	 * current measure.
	 */
	private int newWidth, lpw, newHeight, lph, lastWidth, lastHeight;
	private boolean isMirror;
	private TextView textview;
	/**
	 * Set by every size trial, so it reflects the last size tried; getMaxWidth reads it and needs
	 * it non-null.
	 */
	private StaticLayout staticLayout;



	/**
	 * Box size and padding in the reference parent's pixels; the listener scales them by pw/lpw
	 * horizontally and ph/lph vertically.
	 */
	private int mWidth, mHeight,mTop,mLeft,mRight,mBottom,limitLength;
	private int defaultColor,defaultStrokeColor,currentStrokeColor,currentColor;
	
	private float textAngle;
	private boolean isTextOnly;


	/**
	 * textView must be an AutoScaleTextView, or the casts below throw ClassCastException.
	 */
	public TextDynamicLayout(TextView textView,Typeface ttf, int dColor,int color, int dStrokeColor, int strokeColor,float strokeWidth,float angle,
			float textsize, boolean textonly) {
		isTextOnly=textonly;
		textview = textView;
		if(ttf!=null){
			textview.setTypeface(ttf);
		}
		this.defaultColor=dColor;
		this.currentColor=color;
		this.currentStrokeColor=strokeColor;
		this.defaultStrokeColor=dStrokeColor;
		this.textAngle=angle;
		paint = new TextPaint();
		// The starting size is always 57sp converted to pixels, whatever textsize is passed, and
		// later fitting searches grow or shrink from there.
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 57, textview.getResources().getDisplayMetrics());
			textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

		textview.setTextColor(color);
		textview.setRotation(angle);
		((AutoScaleTextView)textview).setStroke(strokeWidth,strokeColor);
		((AutoScaleTextView)textview).setOnMeasureListener(listener);
	}
	public void setEditCompleted(boolean isEditCompleted){
		this.isEditCompleted=isEditCompleted;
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
	
	/**
	 * Mirroring negates the rotation, and requestLayout forces a new measure so that the listener
	 * swaps the left and right padding.
	 */
	public void setMirror(boolean isMirror){
		this.isMirror=isMirror;
		textview.setRotation(isMirror?-textAngle:textAngle);
		textview.requestLayout();
	}
	public boolean getMirror(){
		return this.isMirror;
	}

	/**
	 * Stores width and height as the reference parent size, so the next measure scales the stored
	 * box by the new-to-reference ratio instead of adopting that parent size.
	 */
	public void resore(int width, int height) {
		lpw = width;
		lph = height;
		lastWidth = mWidth;
		
	}



	public StaticLayout getStaticLayout() {
		return staticLayout;
	}

	// 外部调用方法
	public void setVisibility(int visibility) {
		textview.setVisibility(visibility);
	}

	public void setText(CharSequence text) {
		textview.setText(text);
		Log.d("AutoScaleTextView","AutoScaleTextView setText : mw : "+textview.getMeasuredWidth()+" mh : "+textview.getMeasuredHeight()+" width : "+textview.getWidth()+" height : "+textview.getHeight());
	}
	public void setTypeface( Typeface typeface){
		textview.setTypeface(typeface);
	}
	
	public void setTextColor(int color){
		this.currentColor=color;
		textview.setTextColor(currentColor);
	}
	public void setTextStrokeColor(int strokeColor) {
		this.currentStrokeColor=strokeColor;
		((AutoScaleTextView)textview).setStroke(currentStrokeColor);
	}
	public int getDefaultColor() {
		return defaultColor;
	}
	public int getDefaulStrokeColor() {
		return defaultStrokeColor;
	}
	/**
	 * Empty text is returned as null, which every fitting method treats as nothing to fit.
	 */
	public CharSequence getText() {
		CharSequence cs=textview.getText();
		if(TextUtils.isEmpty(cs)){
			return null;
		}else{
			return cs;
		}
	}

	public float getTextSize() {
		return textview.getTextSize();
	}

	public int getTextColor() {
		return currentColor;
	}
	public int getTextStrokeColor() {
		return currentStrokeColor;
	}
	public Typeface getTypeface() {
		return textview.getTypeface();
	}
	public float getTextStrokeWidth() {
		return ((AutoScaleTextView)textview).getTextStrokeWidth();
	}
	private AutoScaleTextView.OnMeasureListener listener = new AutoScaleTextView.OnMeasureListener() {
		@Override
		public void measure(int widthMeasureSpec, int heightMeasureSpec) {
			Log.d("AutoScaleTextView","AutoScaleTextView onMeasure : mw : "+textview.getMeasuredWidth()+" mh : "+textview.getMeasuredHeight()+" width : "+textview.getWidth()+" height : "+textview.getHeight());
			// Only the sizes of the measure specs are used; their modes are ignored.
			int pw = View.MeasureSpec.getSize(widthMeasureSpec);
			int ph = View.MeasureSpec.getSize(heightMeasureSpec);
			
			// Text-only captions skip the box logic. The target becomes a square of side pw-50,
			// and the text is refit only when the parent is at least screen-wide. Example: pw 1080
			// gives a 1030 by 1030 box.
			if(isTextOnly&&!isEditCompleted){
				availableSpaceRect.bottom = pw-50;
				availableSpaceRect.right = pw-50;
				if(pw>=textview.getResources().getDisplayMetrics().widthPixels){
					refitTextForTextOnly(getText(),textview.getResources().getDisplayMetrics().widthPixels);
				}
				return;
			}
			int top = 0, left = 0, right = 0, bottom = 0;

			// Once editing is complete, a box with no size falls back to the whole reference
			// parent size.
			if (isEditCompleted&&((mWidth == 0) || (mHeight == 0))) {
				mWidth = lpw;
				mHeight = lph;
			}
			
			// The first measure adopts the current parent as the reference and uses the stored box
			// and padding unscaled.
			if (lpw == 0 || lph == 0) {// 新添加字幕，使用默认参数
				newWidth = mWidth;
				newHeight = mHeight;
				lpw = pw;
				lph = ph;
				lastWidth = mWidth;
				top = mTop;
				left = mLeft;
				right = mRight;
				bottom = mBottom;
			} else {
				// Example: a reference width of 720 and a parent width of 1080 give rotx 1.5, so
				// mWidth 400 becomes 600 and mLeft 20 becomes 30. The int casts truncate any
				// fractions.
				float rotx = (float) pw / (float) lpw;
				float roty = (float) ph / (float) lph;
				int w = (int) (mWidth * rotx);
				int h = (int) (mHeight * roty);
				newWidth = w;
				newHeight = h;
				left = (int) (mLeft * rotx);
				top = (int) (mTop * roty);
				right = (int) (mRight * rotx);
				bottom = (int) (mBottom * roty);
				
				// Mirrored captions swap horizontal padding to match the negated rotation.
				if(isMirror){
					int temp=left;
					left=right;
					right=temp;
				}
			}
			availableSpaceRect.right = newWidth;
			availableSpaceRect.bottom = newHeight;
			refitText(getText());
			lastWidth=newWidth;
			lastHeight=newHeight;
			// staticLayout is non-null only when refitText built a layout. Half the unused width
			// goes to both the left and the right padding. Example: a box of 600 with a widest
			// line of 400 adds 100 to each side.
			if(staticLayout!=null){
			    int width=getMaxWidth();
				
			    left+=(newWidth-width)/2;
			    right+=(newWidth-width)/2;
			}
			textview.setPadding(left,top, right,bottom);
			Log.d("ScaleText","top : "+top+"right : "+right+"left : "+left+"bottom : "+bottom+"width : "+textview.getWidth()+"height : "+textview.getHeight());
		}
	};
	//获取多行文本的最大宽度
	private int getMaxWidth(){
	    // Returns -1 for a layout with no lines; each line's width is its right edge minus its
	    // left edge, truncated to int.
	    int maxWidth=-1;
	    for (int i = 0; i < staticLayout.getLineCount(); i++) {
            if (maxWidth <(staticLayout.getLineRight(i) - staticLayout.getLineLeft(i))) {
                maxWidth = ((int)staticLayout.getLineRight(i)-(int)staticLayout.getLineLeft(i));
            }
        }
	    return maxWidth;
	}
	private void refitTextForSingleline(CharSequence text,int width){
		// When the natural width leaves a 50px margin, no search runs and only the measured size
		// is reported.
		int length = text.length();
		float textWidth = StaticLayout.getDesiredWidth(text, paint);
        if(textWidth < width - 50){
        	limitLength = 0;
        }else{
        	limitLength = length;
        }

        // Reports the natural width with the last layout's height, and only when a layout already
        // exists.
        if(limitLength == 0){
        	if(staticLayout != null){
        		((AutoScaleTextView)textview).setMeasureDimension((int)textWidth, staticLayout.getHeight());
        	}
			return;
		}
		float textSize=paint.getTextSize();
        float min=0;
        // Searches sizes from 0 to twice the current size, halving the range until it is within
        // 0.5px. It stops early at the first size whose layout is a single line at least width-50
        // wide.
        float max= textSize*2;
        float BEST = 0.5f;
		while((max-min)>BEST){
			textSize=(min+max)/2;
			paint.setTextSize(textSize);
			float[] spacing = new float[2];
			// CompatUtil fills spacing from the view, and the two values are passed as
			// StaticLayout's spacing multiplier and addition.
			CompatUtil.generateSpacingmultAndSpacingadd(spacing,textview);
			staticLayout = generateStaticLayout(text, paint, width, Layout.Alignment.ALIGN_CENTER, spacing[0], spacing[1], true);
			int lines = staticLayout.getLineCount();
			// Wrapping onto a second line means the size is too big.
			if (lines > 1) {
				max = textSize;
			}else {
				textWidth = staticLayout.getLineWidth(0);
				if(textWidth < width - 50){
					min = textSize;
				}else{
					break;
				}
			}
		}

		if(staticLayout != null){
			((AutoScaleTextView)textview).setMeasureDimension(getMaxWidth(), staticLayout.getHeight());
		}
		// The last size tried becomes the view's size in pixels.
		textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}

    /**
     * Re size the font so the specified text fits in the text box
     * assuming the text box is the specified width.
     */
	public void refitTextForTextOnly(CharSequence text,int width) {
		// Empty text leaves the size unchanged.
		if (text == null || text.length() == 0) {
			return;
		}
		// Trials start from a copy of the view's paint, so they use its typeface and flags.
		paint.set(textview.getPaint());
		// Text without a newline goes to the single-line search.
		if(!text.toString().contains("\n")){
			refitTextForSingleline(text,width);
			return;
		}
		float textSize=0;
		// Get the existing text size
		float targetTextSize=textview.getTextSize();
		float targetTextSizeLimit=  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, textview.getResources().getDisplayMetrics());
		// The search's upper bound is the current size, raised to 10sp if the current size is
		// smaller.
		targetTextSize= Math.max(targetTextSize,targetTextSizeLimit);
		float BEST = 0.5f;
		float min=0,max=targetTextSize;
		RectF textRect=new RectF();
		// A size whose layout fits availableSpaceRect raises the lower bound; any other size
		// lowers the upper bound. The layout wraps at width.
		while((max-min)> BEST){
			textSize=(min+max)/2;
			paint.setTextSize(textSize);
			float[] spacing = new float[2];
			CompatUtil.generateSpacingmultAndSpacingadd(spacing,textview);
			staticLayout = generateStaticLayout(text, paint, width, Layout.Alignment.ALIGN_CENTER, spacing[0], spacing[1], true);
			textRect.bottom = staticLayout.getHeight();
			textRect.right = getMaxWidth();
			textRect.offsetTo(0,0);
			if(availableSpaceRect.contains(textRect)){
				min=textSize;
			}else{
				max=textSize;
			}

		}
		// The last midpoint tried is applied.
		textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}

	/**
	 * Resizes the textSize of the TextView so that the entire text fits
	 * within the bounds of the TextView.
	 */
	private void refitText(CharSequence text) {
		Log.d("AutoScaleTextView","newWidth : "+newWidth+" newheight : "+newHeight+" text : "+text);
		// Runs only for a positive box and non-empty text. Otherwise staticLayout is cleared, so
		// the listener skips centring.
		if ((newWidth > 0) && (newHeight > 0)&&text != null && text.length() != 0) {
			int targetWidth = newWidth;
			int targetHeight = newHeight;
			// Get the existing text size
			float targetTextSize=textview.getTextSize();
			// A current size of zero falls back to 500px, so the search range is not empty.
			targetTextSize=targetTextSize==0? 500:targetTextSize;

			float BEST = 0.5f;
			float min=0;
			// The upper bound is twice the current size, so text can at most double in size on
			// each measure.
			float max= targetTextSize*2;
			float size=0;
			RectF textRect=new RectF();
			paint.set(textview.getPaint());
			while((max-min)>BEST){
				size=(min+max)/2;
				if(testSize(textRect,size,text,targetWidth)){
					min=size;
				}else{
					max=size;
				}
			}
			// After the search, steps down 1px at a time until the size fits, because the final
			// midpoint may be one that failed. It stops at zero.
			while(size>0&&!testSize(textRect,size,text,targetWidth)){
				size--;
			}
			Log.d("ScaleText","size : "+size+"availableSpaceRect : "+availableSpaceRect.toString()+"text rect : "+textRect.toString());
			// The applied size is one pixel below the last size checked.
			textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (size-1));
		}else{
			staticLayout = null;
		}
	}
	/**
	 * Builds a layout at size, wrapped to targetWidth, and leaves it in staticLayout. It then
	 * reports whether the layout's height and widest line fit availableSpaceRect.
	 */
	private boolean testSize(RectF textRect,float size,CharSequence text,int targetWidth){
		paint.setTextSize(size);
		float[] spacing = new float[2];
		CompatUtil.generateSpacingmultAndSpacingadd(spacing,textview);
		staticLayout = generateStaticLayout(text, paint, targetWidth, Layout.Alignment.ALIGN_CENTER, spacing[0], spacing[1], true);
		textRect.bottom = staticLayout.getHeight();
		textRect.right = getMaxWidth();
		textRect.offsetTo(0,0);
		return availableSpaceRect.contains(textRect);

	}
	/**
	 * All trial layouts here are built through this wrapper around the StaticLayout constructor.
	 */
	public static StaticLayout generateStaticLayout(CharSequence source,TextPaint paint,int width,Layout.Alignment align,float spacingmult,float spacingadd,boolean includepad) {
			return new StaticLayout(source, paint, width, align, spacingmult, spacingadd, includepad);
	}


    
}
