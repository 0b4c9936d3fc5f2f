/*
 * Positions children on a virtual grid of weight units (_Width by _Height, read from XML) that is
 * scaled to this view's pixel size. onMeasure sizes the view itself, either from the aspect ratio
 * or through the default ViewGroup path. It then measures every child with sizes scaled by one
 * uniform factor. onLayout centers each non-GONE child at its weightX/weightY point, scaling each
 * axis separately. Both passes cast child params to the nested LayoutParams.
 */
package com.duanqu.qupai.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.duanqu.qupai.recorder.R;

public class WeightLayout extends ViewGroup {

	/**
	 * Holds a child's center point in weight units, read from layout_weightX and layout_weightY,
	 * both defaulting to 0.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public float x;
		public float y;

		public LayoutParams(int width, int height){ super(width, height); }

		public LayoutParams(LayoutParams lp){
			super(lp);
			x = lp.x;
			y = lp.y;
		}

		public LayoutParams(Context context, AttributeSet attrs){
			super(context, attrs);
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.WeightLayout_Layout);

			x = ta.getFloat(R.styleable.WeightLayout_Layout_layout_weightX, 0);
			y = ta.getFloat(R.styleable.WeightLayout_Layout_layout_weightY, 0);

			ta.recycle();
		}
	}

	public WeightLayout(Context context) {
		this(context, null);
	}

	public WeightLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Grid weights default to 0 and aspect-ratio keeping defaults to false when the attributes are
	 * absent.
	 */
	public WeightLayout(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.WeightLayout);

		_Width  = ta.getFloat(R.styleable.WeightLayout_weightWidth,  0);
		_Height = ta.getFloat(R.styleable.WeightLayout_weightHeight, 0);
		_KeepAspectRatio = ta.getBoolean(R.styleable.WeightLayout_keepAspectRatio, false);

		ta.recycle();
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
     * Handles only one EXACTLY axis paired with one UNSPECIFIED axis, deriving the other side from
     * the weight ratio. For example, weights 16x9 with an exact width of 320 give height round(320
     * / 16 * 9) = 180. It returns false otherwise so the caller falls back to the default measure.
     */
    private boolean measureWithAspectRatio(int widthMeasureSpec, int heightMeasureSpec) {
        int w_mode = MeasureSpec.getMode(widthMeasureSpec);
        int h_mode = MeasureSpec.getMode(heightMeasureSpec);

        int width, height;

        if (w_mode == MeasureSpec.EXACTLY && h_mode == MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
            height = Math.round(width / _Width * _Height);
        } else if (h_mode == MeasureSpec.EXACTLY && w_mode == MeasureSpec.UNSPECIFIED) {
            height = MeasureSpec.getSize(heightMeasureSpec);
            width = Math.round(height / _Height * _Width);
        } else {
            return false;
        }

        setMeasuredDimension(width, height);
        return true;
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        boolean _MeasureWithAspectRatio = false;

        // The loop body runs exactly once.
        do {
            if (_KeepAspectRatio && measureWithAspectRatio(widthMeasureSpec, heightMeasureSpec))
                _MeasureWithAspectRatio = true;
        } while(false);

        if (_MeasureWithAspectRatio == false)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width  = getMeasuredWidth();
		int height = getMeasuredHeight();

		float scale_x = width  / _Width;
		float scale_y = height / _Height;
		// Uses the smaller axis scale so children keep their proportions. For example, 400x180 px
		// over 16x9 weights gives scale_x 25 and scale_y 20, so sizes use 20.
		float size_scale = Math.min(scale_x, scale_y);

		int child_count = getChildCount();

		for (int i = 0; i < child_count; ++i) {
			View child = getChildAt(i);

			LayoutParams lp = (LayoutParams)child.getLayoutParams();

			int child_width_spec, child_height_spec;

			switch(lp.width) {
			case LayoutParams.FILL_PARENT:
				child_width_spec  = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
				break;
			case LayoutParams.WRAP_CONTENT:
				child_width_spec  = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
				break;
			default:
				// Explicit child sizes are in weight units; a width of 4 at scale 20 becomes
				// exactly 80 px.
				child_width_spec  = MeasureSpec.makeMeasureSpec((int)(lp.width * size_scale), MeasureSpec.EXACTLY);
				break;
			}

			switch(lp.height) {
			case LayoutParams.FILL_PARENT:
				child_height_spec  = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
				break;
			case LayoutParams.WRAP_CONTENT:
				child_height_spec  = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
				break;
			default:
				child_height_spec  = MeasureSpec.makeMeasureSpec((int)(lp.height * size_scale), MeasureSpec.EXACTLY);
				break;
			}

			// This first pass lets wrap-content children find their natural size within the parent
			// bounds.
			child.measure(child_width_spec, child_height_spec);

			boolean need_measure = false;

			// The natural size is multiplied by size_scale and forced exact. For example, 30 px at
			// scale 2 is remeasured to 60 px.
			if(lp.width == LayoutParams.WRAP_CONTENT){
				child_width_spec  = MeasureSpec.makeMeasureSpec((int)(child.getMeasuredWidth()  * size_scale), MeasureSpec.EXACTLY);
				need_measure = true;
			}

			if(lp.height == LayoutParams.WRAP_CONTENT){
				child_height_spec = MeasureSpec.makeMeasureSpec((int)(child.getMeasuredHeight() * size_scale), MeasureSpec.EXACTLY);
				need_measure = true;
			}

            if (need_measure)
                child.measure(child_width_spec, child_height_spec);
		}
	}

	/**
	 * Positions use independent per-axis scales, unlike the uniform size scale. When the bounds
	 * are out of ratio, centers stretch but child sizes do not.
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int child_count = getChildCount();

		int width  = r - l;
		int height = b - t;

		float scale_x = width  / _Width;
		float scale_y = height / _Height;

		for (int i = 0; i < child_count; ++i) {
			View child = getChildAt(i);

            if (child.getVisibility() == View.GONE)
                continue;

			LayoutParams lp = (LayoutParams)child.getLayoutParams();

			float child_w = child.getMeasuredWidth();
			float child_h = child.getMeasuredHeight();

			// each child is centered on its scaled weight position
			int child_l = (int)(scale_x * lp.x - child_w / 2);
			// For example, with scale_x 20, x 8 and a child width of 60, the child spans 130 to
			// 190.
			int child_r = (int)(child_l + child_w);

			int child_t = (int)(scale_y * lp.y - child_h / 2);
			int child_b = (int)(child_t + child_h);

			child.layout(child_l, child_t, child_r, child_b);
		}
	}

	private float _Height;
	private float _Width;
	private boolean _KeepAspectRatio;
}
