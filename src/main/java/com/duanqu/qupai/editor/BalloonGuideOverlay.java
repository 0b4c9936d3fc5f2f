/*
 * Shows a guide balloon, inflated from a layout resource, inside a dialog's FrameLayout next to an
 * anchor view looked up by id in the dialog's activity. Setters configure the layout, anchor,
 * offsets, gravities and click listeners. onCreateView inflates and adds the content, and onStart
 * finds the anchor and positions the balloon. Positioning picks a point on the anchor from
 * anchorReference and turns it into a margin according to the layout gravity. Layout params are
 * reapplied only when a margin or size changed.
 */
package com.duanqu.qupai.editor;

import android.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.duanqu.qupai.utils.Assert;
import com.duanqu.qupai.utils.FontUtil;
import com.duanqu.qupai.utils.ViewUtil;

/**
 * 在另一个view旁边显示的气泡
 */
public class BalloonGuideOverlay implements DIYGuideOverlay {

    /**
     * The layout resource inflated in onCreateView and the view id looked up in onStart; both must
     * be set before the dialog shows.
     */
    private int layout = 0;
    private int anchor = 0;

    /**
     * Pixel offsets added to the computed margins; with right or bottom gravity a larger offset
     * moves the balloon away from that screen edge.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    private  View.OnClickListener positiveClick;
    private  View.OnClickListener negativeClick;

    public void setPositiveClick(View.OnClickListener positiveClick) {
		this.positiveClick = positiveClick;
	}

	public void setNegativeClick(View.OnClickListener negativeClick) {
		this.negativeClick = negativeClick;
	}

	/**
	 * Chooses which point of the anchor the balloon attaches to; the default places it below the
	 * anchor's horizontal center.
	 */
	private int anchorReference = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

    public void setAnchorReference(int anchorReference) {
        this.anchorReference = anchorReference;
    }

    /**
     * The layout methods handle only LEFT or RIGHT horizontal and TOP or BOTTOM vertical gravity;
     * any other value makes them return Assert.fail().
     */
    public void setLayoutGravity(int layoutGravity) {
        this.layoutParams.gravity = layoutGravity;
    }

    /**
     * Shared params that the layout methods change in place; the starting gravity positions the
     * balloon by its left and bottom margins.
     */
    private final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
            				       LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 
            				        					Gravity.BOTTOM | Gravity.LEFT);

    public View getContentView() {
        return contentView;
    }

    private View contentView;

    public void setLayout(int layout) {
        this.layout = layout;
    }

    public void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    @Override
    public void onCreateView(DialogFragment dialog, FrameLayout container) {
        contentView = FontUtil.applyFontByInflate(dialog.getActivity(),layout, null, false);
        // Listeners are attached at inflate time, so setPositiveClick and setNegativeClick must be
        // called before onCreateView to take effect.
        initClick();
        container.addView(contentView, layoutParams);
    }
    @Override
    public void onStart(DialogFragment dialog) {
        // If the id is not found, onLayoutChange returns without positioning the balloon.
        anchorView = dialog.getActivity().findViewById(anchor);
        onLayoutChange();
    }
    @Override
    public void onStop(DialogFragment dialog) {

    }

    @Override
    public void onDestroyView(DialogFragment dialog, FrameLayout container) {

        container.removeView(contentView);
        contentView = null;
    }

    /**
     * Wires the standard button1 and button2 ids in the inflated layout to the positive and
     * negative listeners; a layout without either id is skipped.
     */
    private void initClick() {
        View positiveView = contentView.findViewById(android.R.id.button1);
        if (positiveView != null ){
        	positiveView.setOnClickListener(positiveClick);
        }
		
		View negativeView = contentView.findViewById(android.R.id.button2);
		if (negativeView != null ){
			negativeView.setOnClickListener(negativeClick);
		}
	}

    /**
     * Returns whether any horizontal param changed. Example: an anchor at x 100 with width 80 and
     * a center reference gives 140; with left gravity and offsetX 10 the left margin becomes 150.
     */
    private boolean layoutHorizontally(final int x, int device_width) {

        boolean dirty = false;
        final int x_final;

        final FrameLayout.LayoutParams layoutParams = this.layoutParams;

        final int anchor_width = anchorView.getWidth();

        /**相对于显示在右侧还是左侧、居中或者铺满宽度*/
        switch (anchorReference & Gravity.HORIZONTAL_GRAVITY_MASK) {
        case Gravity.CENTER_HORIZONTAL:
            x_final = x + anchor_width / 2;
            break;

        case Gravity.LEFT:
            // center a wider balloon over the anchor, but never past the screen's left edge
            contentView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            final int contentViewWidth = contentView.getMeasuredWidth();
            if (anchor_width > contentViewWidth) {
                x_final = x;
            } else {
                // A balloon 200 wide over an 80 wide anchor at x 100 gives 100 - 60 = 40.
                x_final = Math.max(x - (int) ((contentViewWidth - anchor_width) / 2f), 0);
            }
            break;

        case Gravity.RIGHT:
            x_final = x + anchor_width;
            break;
            
        case Gravity.FILL_HORIZONTAL:
        	x_final = x;
        	if(layoutParams.width != anchor_width){
            	layoutParams.width = anchor_width;
            	dirty = true;
            }
            break;

        default:
            return Assert.fail();
        }

        switch (layoutParams.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {

        case Gravity.LEFT:
            final int leftMargin = x_final + offsetX;

            if (layoutParams.leftMargin != leftMargin) {
                layoutParams.leftMargin = leftMargin;
                dirty = true;
            }
            break;

        case Gravity.RIGHT:
            // The right margin is measured from the screen's right edge: a width of 1080 and x 140
            // give 940 plus offsetX.
            final int rightMargin = device_width - x_final + offsetX;
            if (layoutParams.rightMargin != rightMargin) {
                layoutParams.rightMargin = rightMargin;
                dirty = true;
            }
            break;

        default:
            return Assert.fail();
        }

        return dirty;
    }

    /**
     * Works the same way vertically: a point on the anchor becomes a top margin or, measured from
     * the screen bottom, a bottom margin.
     */
    private boolean layoutVertically(int anchor_top, int deviceHeight) {

        boolean dirty = false;
        int y_final = 0;

        final FrameLayout.LayoutParams lp = layoutParams;

        int anchor_height = anchorView.getHeight();

        /**底部贴在View的上边还是下边、居中或者铺满高度*/
        switch (anchorReference & Gravity.VERTICAL_GRAVITY_MASK) {
        case Gravity.TOP:
            contentView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            final int contentViewHeight = contentView.getMeasuredHeight();
            // The balloon's bottom sits on the anchor's top; a top margin needs its measured height.
            // Height 60 over an anchor at 400 gives a top margin of 340.
            y_final = (lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM
                    ? anchor_top : anchor_top - contentViewHeight;
            break;
        case Gravity.BOTTOM:
            y_final = anchor_top + anchorView.getHeight();
            break;
        case Gravity.CENTER_VERTICAL:
        	y_final = anchor_top + (int) (anchorView.getHeight() / 2f);
        	break;
        case Gravity.FILL_VERTICAL:
        	y_final = anchor_top;
        	if(lp.height != anchor_height){
            	lp.height = anchor_height;
            	dirty = true;
            }
            break;
        default:
            return Assert.fail();
        }

        switch (lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) {
        case Gravity.TOP:
            final int topMargin = y_final + offsetY;
            if (lp.topMargin != topMargin) {
                lp.topMargin = topMargin;
                dirty = true;
            }
            break;
        case Gravity.BOTTOM:
            // A screen height of 1920 and y 480 give a bottom margin of 1440 plus offsetY.
            final int bottomMargin = deviceHeight - y_final + offsetY;

            if (lp.bottomMargin != bottomMargin) {
                lp.bottomMargin = bottomMargin;
                dirty = true;
            }
            break;
        default:
             return Assert.fail();
        }

        return dirty;
    }

    /**
     * When true, each layout pass copies the anchor's visibility onto the balloon, so the balloon
     * hides along with the anchor.
     */
    private boolean _AutoVisibility = true;

    public void setAutoVisibility(boolean value) {
        this._AutoVisibility = value;
    }

    private View anchorView;
    
    /**
     * Calls setLocationOnScreen on ViewUtil for the anchor, then reads getX and getY, in that
     * order.
     */
    private void onLayoutChange() {

        if(anchorView == null) return;
        
        ViewUtil.setLocationOnScreen(anchorView);
        final int anchor_left = ViewUtil.getX();
        final int anchor_top = ViewUtil.getY();
        
        DisplayMetrics metrics = contentView.getResources().getDisplayMetrics();

        boolean dirty = false;
        if (layoutHorizontally(anchor_left, metrics.widthPixels))
            dirty = true;

        if (layoutVertically(anchor_top, metrics.heightPixels))
            dirty = true;

        // Params are reassigned only when something changed, which avoids a needless layout
        // request on each call.
        if (dirty)
            contentView.setLayoutParams(layoutParams);

        if (_AutoVisibility) {
            int visibility = anchorView.getVisibility();
            contentView.setVisibility(visibility);
        }
    }
}
