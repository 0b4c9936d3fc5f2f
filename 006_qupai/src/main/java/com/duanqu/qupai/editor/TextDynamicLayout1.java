/*
 * Fits the text of an AutoScaleEditText inside a stored box that follows the size the view is
 * measured at. The constructor applies typeface, colors, stroke, rotation and size, then hooks the
 * measure listener. On each measure pass the saved box and margins are scaled by the ratio of the
 * new measure size to a reference size, refitText picks a text size by binary search over
 * StaticLayout heights, and the margins become the view's padding. In text-only mode while
 * editing, a measure pass instead shrinks the text toward the screen width through
 * refitTextForTextOnly. The box setters and resore must be called before the measure pass that
 * should use them.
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

public class TextDynamicLayout1 {
	/**
	 * The view must be an AutoScaleEditText, since the stroke and the measure listener are set
	 * through that cast. A textsize of 0 means none was given and falls back to 18sp converted to
	 * pixels; every size is then applied in pixels.
	 */
	public TextDynamicLayout1(final TextView textView,Typeface face, int dColor, int color,int dStrokeColor, int strokeColor,float strokeWidth,float rotation,float textsize,boolean textonly){
		this.isTextOnly = textonly;
		this.textview = textView;
		if(face!=null){
			this.textview.setTypeface(face);
		}
		this.defaultColor = dColor;
		this.currentColor = color;
		this.currentStrokeColor = strokeColor;
		this.defaultStrokeColor = dStrokeColor;
		paint = new TextPaint();
		if(textsize==0){
			textsize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 0+18,textView.getResources().getDisplayMetrics());
		}
		textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
		textview.setTextColor(color);
		textview.setRotation(rotation);
		((AutoScaleEditText)textview).setStroke(strokeWidth, strokeColor);
		((AutoScaleEditText)textview).setOnMeasureListener(listener);
	}
	private TextView textview;
	private int defaultColor;
	private int defaultStrokeColor;
	private StaticLayout staticLayout;
	TextPaint paint;
	/**
	 * Box size and margins in reference coordinates; each measure pass scales them to the current
	 * size and uses the margins as padding.
	 */
	private int mWidth;
	private int mHeight;
	private int mTop;
	private int mLeft;
	private int mRight;
	private int mBottom;
	//for on edit mode that must find screen size and scale
	private int lpw;
	private int lph;
	private boolean isMirror;
	private boolean isEditCompleted;
	private boolean isTextOnly;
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
		this.isMirror = isMirror;
	}

	public boolean getMirror() {
		return isMirror;
	}
	/**
	 * Sets the reference size the box is scaled from, and records the box width as the previous
	 * width so the next refitText bounds its search against it.
	 */
	public void resore(int width,int height){
		this.lpw = width;
		this.lph = height;
		this.lastWidth = mWidth;
	}
	/**
	 * The box scaled to the current measure, and the box width used by the previous fit.
	 */
	private int newWidth;
	private int newHeight;
	private int lastWidth;
	private int lastHeight;
	public StaticLayout getStaticLayout() {
		return staticLayout;
	}
	public void setVisibility(int visibility){
		textview.setVisibility(visibility);
	}
	public void setText(CharSequence text){
		textview.setText(text);
		Log.d("AutoScaleTextView", "AutoScaleTextView setText : mw : "+textview.getMeasuredWidth() + " mh : "+textview.getMeasuredHeight()+" width : "+textview.getWidth()+" height : "+textview.getHeight());
	}
	public void setTypeface(Typeface face){
		textview.setTypeface(face);
	}
	private int currentColor;
	private int currentStrokeColor;
	public void setTextColor(int color){
		this.currentColor = color;
		textview.setTextColor(currentColor);
	}
	public void setTextStrokeColor(int color){
		this.currentStrokeColor = color;
		((AutoScaleEditText)textview).setStroke(currentStrokeColor);
	}
	public int getDefaultColor(){
		return defaultColor;
	}
	public int getDefaulStrokeColor(){
		return defaultStrokeColor;
	}
	public CharSequence getText(){
		CharSequence cs = textview.getText();
		// Empty text is reported as null, which both refit methods treat as nothing to fit.
		if(TextUtils.isEmpty(cs)){
			return null;
		}
		return cs;
	}
	public float getTextSize(){
		return textview.getTextSize();
	}
	public int getTextColor(){
		return currentColor;
	}
	public int getTextStrokeColor(){
		return currentStrokeColor;
	}
	public Typeface getTypeface(){
		return textview.getTypeface();
	}
	public float getTextStrokeWidth(){
		return ((AutoScaleEditText)textview).getTextStrokeWidth();
	}
	private AutoScaleEditText.OnMeasureListener listener = new AutoScaleEditText.OnMeasureListener() {
		
		@Override
		public void measure(int widthMeasureSpec, int heightMeasureSpec,float scale) {
			Log.d("AutoScaleTextView", "AutoScaleTextView onMeasure : mw : "+textview.getMeasuredWidth() + " mh : "+textview.getMeasuredHeight()+" scale : "+scale+" width : "+textview.getWidth()+" height : "+textview.getHeight());
			int top = 0;
			int left = 0;
			int right = 0;
			int botton = 0;
			// While editing text-only, the available space becomes a square of measure width minus
			// 50 px, and text is refit only once the measure width reaches the screen width; no
			// padding is set on this path.
			if(isTextOnly&&!isEditCompleted){
				int pw = View.MeasureSpec.getSize(widthMeasureSpec);
				int pading = 50;
				availableSpaceRect.bottom = pw-pading;
				availableSpaceRect.right = pw-pading;
				if(pw>=textview.getResources().getDisplayMetrics().widthPixels){
					refitTextForTextOnly(getText(), textview.getResources().getDisplayMetrics().widthPixels);
				}
				return;
			}
			int pw = View.MeasureSpec.getSize(widthMeasureSpec);
			int ph = View.MeasureSpec.getSize(heightMeasureSpec);
			// Once editing is completed, a box that was never sized falls back to the reference
			// size.
			if(isEditCompleted&&(mWidth==0||mHeight==0)){
				mWidth = lpw;
				mHeight = lph;
			}
			// With no reference yet, the current measure becomes the reference and the box is used
			// unscaled.
			if(lpw==0||lph==0){
				newWidth = mWidth;
				newHeight = mHeight;
				lpw = pw;
				lph = ph;
				lastWidth = mWidth;
				top = mTop;
				left = mLeft;
				right = mRight;
				botton = mBottom;
			}else{
				// Example: mWidth 200, mLeft 30, lpw 400, pw 800 gives rotx 2, newWidth 400 and
				// left 60.
				float rotx = 1.0f*pw/lpw;
				float roty = 1.0f*ph/lph;
				int w = (int) (mWidth*rotx);
				int h = (int) (mHeight*roty);
				newWidth = w;
				newHeight = h;
				left = (int) (mLeft*rotx*newWidth/w);
				top = (int) (mTop*roty*newHeight/h);
				right = (int) (mRight*rotx*newWidth/w);
				botton = (int) (mBottom*roty*newHeight/h);
				if(isMirror){//center not change
					int tempInt = left;
					left = right;
					right = tempInt;
				}
			}
			// refitText must run before centering, because it replaces the staticLayout whose
			// width is read below.
			refitText(getText());
			lastWidth = newWidth;
			lastHeight = newHeight;
			if(staticLayout!=null){
				int width = staticLayout.getWidth();
				//make center
				left += (newWidth - width)/2;
				right += (newWidth - width)/2;
			}
			
			textview.setPadding(left, top, right, botton);
		}
	};
	/**
	 * Widest line, measured from each line's left edge to its right edge; -1 when the layout has
	 * no lines. staticLayout must already be built.
	 */
	private int getMaxWidth(){
		int maxWidth = -1;
		for (int i = 0; i < staticLayout.getLineCount(); i++) {
			if (maxWidth < staticLayout.getLineRight(i) - staticLayout.getLineLeft(i)) {
				maxWidth = (int) (staticLayout.getLineRight(i)) - (int) (staticLayout.getLineLeft(i));
			}
		}
		return maxWidth;
	}
	public void refitTextForTextOnly(CharSequence text,int width) {
		if (text == null || text.length() == 0) {
			return;
		}
		// Trial sizes go on a copy of the view's paint, so the view changes only at the final
		// setTextSize.
		paint.set(textview.getPaint());
		if (!text.toString().contains("\n")) {
			int length = text.length();
			// Text of 7 characters or fewer keeps its size. limitLength holds the length at which
			// the text first overflowed; shorter text resets it, and while it is set the fit check
			// is skipped and the text is resized on every call.
			if(length>7){
				if(limitLength>length)limitLength = 0;
				float textWidth = 0;
				if(limitLength==0){
					textWidth = StaticLayout.getDesiredWidth(text, paint);
					if(textWidth<width-50)return;
					if(limitLength==0)limitLength = length;
				}
				float textSize = paint.getTextSize();
				// The search starts at twice the current size and steps down 2 px until the
				// desired width fits within width minus 50, e.g. width 1080 gives a limit of 1030,
				// and a 40 px size is tried at 80, 78, 76 and so on.
				textSize *= 2;
				do {
					paint.setTextSize(textSize);
					textWidth = StaticLayout.getDesiredWidth(text, paint);
					Log.d("TEXTW", "text width : " + textWidth + " size : " + textSize);
					if (textWidth > width-50) {
						textSize -= 2;
					}
				} while (textWidth > width-50);
				textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			}
			return;
		}
		// Text with line breaks: binary search between 0 and the current size, raised to at least
		// 10sp.
		float minTextSize = 0;
		float maxTextSize = textview.getTextSize();
		float minLimit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, textview.getResources().getDisplayMetrics());
		maxTextSize = Math.max(maxTextSize, minLimit);
		float size = 0;
		RectF textRect = new RectF();
		float threshold = 0.5f;
		while ((maxTextSize - minTextSize) > threshold) {
			size = (minTextSize + maxTextSize) / 2;
			paint.setTextSize(size);
			float[] results = new float[2];
			CompatUtil.generateSpacingmultAndSpacingadd(results, textview);
			staticLayout = generateStaticLayout(text, paint, width, Layout.Alignment.ALIGN_CENTER, results[0], results[1],true);
			int lines = staticLayout.getLineCount();
			// Multi-line candidates must fit availableSpaceRect by widest line and height. A
			// single line is accepted while narrower than width minus 50, and the first one too
			// wide ends the search, keeping that size.
			if (lines > 1) {
				textRect.bottom = staticLayout.getHeight();
				textRect.right = getMaxWidth();
				textRect.offsetTo(0, 0);
				if (availableSpaceRect.contains(textRect)) {
					minTextSize = size;
				} else {
					maxTextSize = size;
				}
			} else {
				float lineWidth = staticLayout.getLineWidth(0);
				if (lineWidth < width-50) {
					minTextSize = size;
				} else {
					break;
				}
			}
		}
		// size stays 0 only if the loop never ran.
		if(size<=0){
			return;
		}
		textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
	/**
	 * Set from the measure width in text-only mode; left and top stay 0, so contains compares from
	 * the origin.
	 */
	private final RectF availableSpaceRect = new RectF();
	private int limitLength;
	private void refitText(CharSequence text) {
		Log.d("AutoScaleTextView", "newWidth : "+newWidth+" newheight : "+newHeight+" text : "+text);
		// Skipped while the box has no area or there is nothing to show.
		if (newWidth > 0 && newHeight > 0&&text!=null&&text.length()!=0) {
			int targetWidth = newWidth;
			int height = newHeight;
			float minTextSize = 0;
			float maxTextSize = textview.getTextSize();
			if(maxTextSize==0){
				maxTextSize = 500;
			}
			// Upper bound is the current size scaled by the box's width growth since the last fit,
			// then doubled: 40 px with newWidth 600 and lastWidth 300 gives 160. A lastWidth of 0
			// counts as no growth.
			maxTextSize = (int)(maxTextSize*((float)newWidth/(lastWidth==0?newWidth:lastWidth))*2);
			float size = 0;
			Log.d("ScaleText", "maxTextSize : "+maxTextSize);
			float threshold = 0.5f;
			paint.set(textview.getPaint());
			// Bisect until the bounds are within 0.5 px: a layout shorter than the box raises the
			// minimum, otherwise the maximum drops.
			while ((maxTextSize - minTextSize) > threshold) {
				size = (minTextSize + maxTextSize) / 2;
				paint.setTextSize(size);
				float[] results = new float[2];
				CompatUtil.generateSpacingmultAndSpacingadd(results, textview);
				staticLayout = generateStaticLayout(text, paint, targetWidth, Layout.Alignment.ALIGN_CENTER, results[0], results[1],true);
				if (staticLayout.getHeight() < height) {
					minTextSize = size;
				} else {
					maxTextSize = size;
				}
				Log.d("ScaleText", " DesiredHeight : " + staticLayout.getHeight() + " height : " + height+" max : "+maxTextSize+" min : "+minTextSize+" size : "+size);
			}
			// The final size is the last midpoint tried, which may be one that was too tall; one
			// pixel is then taken off.
			if (staticLayout != null && staticLayout.getHeight() > height) {
				size = size - 1;
			}
			Log.d("ScaleText", "size : " + size);
			textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
	static StaticLayout generateStaticLayout(CharSequence source, TextPaint paint,int width, Layout.Alignment align, float spacingmult, float spacingadd,boolean includepad) {
		return new StaticLayout(source, paint, width, align, spacingmult, spacingadd, includepad);
	}
}
