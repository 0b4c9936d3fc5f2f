/*
 * Positions children in a virtual grid of weightWidth by weightHeight units, with each child
 * centered on its own layout_weightX/layout_weightY point. The constructor reads the grid size and
 * the keep-aspect-ratio switch from XML. onMeasure fixes this view's own size, then turns each
 * child's size into pixels with one uniform scale. onLayout maps child centers with separate
 * horizontal and vertical scales. Every child must carry this class's LayoutParams, because both
 * passes cast to it.
 */
package com.duanqu.qupai.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.duanqu.qupai.common.R;

public class WeightLayout extends ViewGroup {
	
	private float 		_Width;
	private float       _Height;

    public WeightLayout(Context context){
        this(context, null);
    }

    public WeightLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

	public WeightLayout(Context context, AttributeSet attrs, int defStyleAttr){
		super(context, attrs, defStyleAttr);
		
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.WeightLayout);
		
		_Width  = ta.getFloat(R.styleable.WeightLayout_weightWidth , 0);
		_Height = ta.getFloat(R.styleable.WeightLayout_weightHeight, 0);
        _KeepAspectRatio = ta.getBoolean(R.styleable.WeightLayout_keepAspectRatio, false);
		
		ta.recycle();
	}

    /**
     * Field initializers run after super() and before the rest of the constructor body, so this
     * false does not overwrite the keepAspectRatio value the constructor reads.
     */
    private boolean _KeepAspectRatio = false;
	
	public static class LayoutParams extends ViewGroup.LayoutParams {
		/**
		 * x and y give the child's center in weight units, not its top-left corner.
		 */
		public float x;
		public float y;
        public LayoutParams(int w, int h) {
            super(w, h);
        }
        public LayoutParams(
        	LayoutParams source){
        	super(source);
        	x = source.x;
        	y = source.y;
        }
		public LayoutParams(
			Context c, AttributeSet attrs) {
			super(c, attrs);
			
			TypedArray ta = c.obtainStyledAttributes(attrs, R.styleable.WeightLayout_Layout);
				x = ta.getFloat(R.styleable.WeightLayout_Layout_layout_weightX, 0);
				y = ta.getFloat(R.styleable.WeightLayout_Layout_layout_weightY, 0);
			ta.recycle();
		}
	}
	
	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Handles only one side EXACTLY with the other UNSPECIFIED, deriving the free side from the
	 * weightWidth:weightHeight ratio; e.g. an exact width of 400 with 16:9 weights gives height
	 * round(400 / 16 * 9) = 225. Any other mode pair returns false, so onMeasure falls back to the
	 * default measurement.
	 */
	private boolean measureWithAspectRatio(int widthMeasureSpec, int heightMeasureSpec){

        final int w_mode = MeasureSpec.getMode(widthMeasureSpec);
        final int h_mode = MeasureSpec.getMode(heightMeasureSpec);
        final int width, height;
        if(w_mode == MeasureSpec.EXACTLY && h_mode == MeasureSpec.UNSPECIFIED){
            width = MeasureSpec.getSize(widthMeasureSpec);
            height = Math.round( width / _Width * _Height);
        }else if(h_mode == MeasureSpec.EXACTLY && w_mode == MeasureSpec.UNSPECIFIED){
            height = MeasureSpec.getSize(heightMeasureSpec);
            width = Math.round( height / _Height * _Width);
        }else{
            return false;
        }
        this.setMeasuredDimension(width, height);
        return true;
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if( !_KeepAspectRatio || ! measureWithAspectRatio(widthMeasureSpec, heightMeasureSpec)){
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
		
		final int width  = this.getMeasuredWidth();
		final int height = this.getMeasuredHeight();
		
		final float scale_x = width / this._Width;
		final float scale_y = height / this._Height;
		
		// Taking the smaller axis scale keeps sized children in proportion and inside both axes;
		// e.g. 400x300 px over 100x50 weights gives scale_x 4, scale_y 6 and size_scale 4, so a
		// child with width 10 becomes 40 px.
		final float size_scale = Math.min(scale_x, scale_y);
		
		final int c = this.getChildCount();
		for(int i = 0;i < c;++ i){
			View child = this.getChildAt(i);
			LayoutParams lp = (LayoutParams)child.getLayoutParams();
			
			int child_width;
			switch(lp.width){
			case LayoutParams.WRAP_CONTENT:
				child_width = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
				break;
			case LayoutParams.MATCH_PARENT:
				child_width = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
				break;
			default:
				// A fixed width from the LayoutParams is read as weight units and scaled to
				// pixels, not used as pixels directly.
				child_width = MeasureSpec.makeMeasureSpec((int)(lp.width * size_scale), MeasureSpec.EXACTLY);
				break;
			}

			int child_height;
			switch(lp.height){
			case LayoutParams.WRAP_CONTENT:
				child_height = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
				break;
			case LayoutParams.MATCH_PARENT:
				child_height = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
				break;
			default:
				child_height = MeasureSpec.makeMeasureSpec((int)(lp.height * size_scale), MeasureSpec.EXACTLY);
				break;
			}
			
			child.measure(child_width, child_height);
			
			// A WRAP_CONTENT side is first measured within the parent's size, then measured again
			// at its natural size times size_scale, so wrapped content scales with the grid just
			// as fixed sizes do.
			boolean re = false;
			
			if(LayoutParams.WRAP_CONTENT == lp.width){
				re = true;
				child_width = MeasureSpec.makeMeasureSpec(
						(int)(child.getMeasuredWidth() * size_scale), MeasureSpec.EXACTLY);
			}
			if(LayoutParams.WRAP_CONTENT == lp.height){
				re = true;
				child_height = MeasureSpec.makeMeasureSpec(
						(int)(child.getMeasuredHeight() * size_scale), MeasureSpec.EXACTLY);
			}
			
			if(re){
				child.measure(child_width, child_height);
			}
			
		}
		
	}
	
	@Override
	protected void onLayout(
		boolean changed,
		int l, int t, int r, int b){
		final int child_count = getChildCount();
		
		final int width  = r - l;
		final int height = b - t;
		
		final float scale_x = width  / this._Width;
		final float scale_y = height / this._Height;
		
		for(int i = 0, count = child_count; i < count; ++ i){
			final View child = getChildAt(i);
			
			// GONE children are still measured in onMeasure but get no position here.
			if(child.getVisibility() == GONE){
				continue ;
			}
			
			final LayoutParams lp = (LayoutParams)child.getLayoutParams();
			
			final float child_w = child.getMeasuredWidth();
			final float child_h = child.getMeasuredHeight();
			
			// Centers the child on its weight point: with scale_x 4 and x 50, a 40 px wide child
			// spans 180 to 220. The int casts truncate toward zero.
			final int __l = (int) ((scale_x * lp.x) - (child_w / 2f));
			final int __r = (int) (__l + child_w);
			final int __t = (int) ((scale_y * lp.y) - (child_h / 2f));
			final int __b = (int) (__t + child_h);
			
			child.layout(__l, __t, __r, __b);
		}
	}
}
