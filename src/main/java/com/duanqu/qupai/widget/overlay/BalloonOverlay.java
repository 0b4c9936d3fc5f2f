/*
 * Places an inflated view in the overlay container and keeps it pinned to an anchor view in the
 * activity. The position is set through margins on the view's FrameLayout layout params, computed
 * from the anchor's screen location. onCreateView inflates and adds the view, onStart finds the
 * anchor and listens to its layout changes, each change recomputes the margins, and onStop
 * detaches. onStart needs onCreateView to have run first, because the layout code reads resources
 * from the content view.
 */
package com.duanqu.qupai.widget.overlay;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnLayoutChangeListener;
import android.widget.TextView;

import com.duanqu.qupai.utils.FontUtil;
import com.duanqu.qupai.utils.ViewUtil;
import com.duanqu.qupai.widget.FrameLayout;
import com.duanqu.qupai.widget.FrameLayout.LayoutParams;

import static com.duanqu.qupai.utils.Assert.assertNotNull;
import static com.duanqu.qupai.utils.Assert.fail;

/*
    Display an overlay window bind to a anchor view.
 */

public class BalloonOverlay extends Overlay implements OnLayoutChangeListener {

    /**
     * Layout resource inflated in onCreateView; it must be set before the overlay is added.
     */
    public void setLayout(int value) { this._Layout = value; }

    private int _Layout = 0;

    /**
     * View id looked up in the activity during onStart; that view must exist there, or
     * assertNotNull is hit.
     */
    public void setAnchor(int value) { this._Anchor = value; }

    private int _Anchor = 0;

    public void setOffsetX(int value) { this._OffsetX = value; }

    private int _OffsetX = 0;

    public void setOffsetY(int value) { this._OffsetY = value; }

    private int _OffsetY = 0;

    /**
     * A positive resource id takes precedence over the String text. If either is set, the inflated
     * root must be a TextView.
     */
    public void setText(int value) { this._Text = value; }

    private int _Text = 0;

    public void setText(String value) { this._TextContent = value; }
    private String _TextContent = null;

    public void setAnchorReference(int value) { this._AnchorReference = value; }

    /**
     * Selects the point on the anchor that the balloon is tied to; the default is the anchor's
     * bottom centre.
     */
    private int _AnchorReference = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

    public void setLayoutSize(int width, int height) {
        _LayoutParams.width = width;
        _LayoutParams.height = height;
    }

    /**
     * Its horizontal part must be LEFT or RIGHT and its vertical part TOP or BOTTOM, or layout
     * reaches fail(). It picks which margin is written.
     */
    public void setLayoutGravity(int value) { _LayoutParams.gravity = value; }

    public void setLayoutReference(int value) { _LayoutParams.reference = value; }

    /**
     * The layout code edits these params in place and reapplies them only when a value changed.
     */
    private final LayoutParams _LayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);


    private View _ContentView;

    private View _AnchorView;

    public View getContentView() { return _ContentView; }

    @Override
    protected void onCreateView(OverlayManager om, FrameLayout container) {
        final Activity activity = om.getActivity();

        _ContentView = FontUtil.applyFontByInflate(activity, _Layout, null, false);

        container.addView(_ContentView, _LayoutParams);

        if(_Text > 0) {
            ((TextView)_ContentView).setText(_Text);
        }else if(_TextContent != null) {
            ((TextView) _ContentView).setText(_TextContent);
        }
    }

    @Override
    protected void onStart(OverlayManager om) {
        final Activity activity = om.getActivity();

        _AnchorView = activity.findViewById(_Anchor);
        assertNotNull(_AnchorView);

        // Listens first, then lays out once immediately, so the balloon is placed even if the
        // anchor never changes again.
        _AnchorView.addOnLayoutChangeListener(this);

        onLayoutChange();
    }

    @Override
    protected void onClick() {

    }

    @Override
    protected void onStop(OverlayManager om) {

        // Assumes onStart ran, since _AnchorView is set only there.
        _AnchorView.removeOnLayoutChangeListener(this);
        _AnchorView = null;

    }

    @Override
    protected void onDestroyView(OverlayManager om, FrameLayout container) {

        container.removeView(_ContentView);

        _ContentView = null;
    }

    /**
     * Returns whether width or a horizontal margin changed. Example: anchor left 100, width 80,
     * CENTER_HORIZONTAL gives x = 140. With LEFT gravity and offset 10, leftMargin is 150. With
     * RIGHT gravity on a 1080 px display, rightMargin is 1080 − 140 + 10 = 950, so a positive
     * offset moves it left.
     */
    private boolean layoutHorizontally(int anchor_left, int display_width) {
        final LayoutParams lp = _LayoutParams;

        boolean changed = false;

        final int anchor_width = _AnchorView.getWidth();

        final int x;

        switch(_AnchorReference & Gravity.HORIZONTAL_GRAVITY_MASK) {

        case Gravity.LEFT:
            x = anchor_left;
            break;
        case Gravity.CENTER_HORIZONTAL:
            x = anchor_left + anchor_width / 2;
            break;
        case Gravity.RIGHT:
            x = anchor_left + anchor_width;
            break;
        // FILL also forces the balloon's width to match the anchor's, starting at the anchor's
        // left edge.
        case Gravity.FILL_HORIZONTAL:
            x = anchor_left;
            if(lp.width != anchor_width) {
                lp.width = anchor_width;
                changed = true;
            }
            break;
        default:
            return fail();
        }

        switch(lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
        case Gravity.LEFT: {
            final int left = x + _OffsetX;

            if(lp.leftMargin != left) {
                lp.leftMargin = left;
                changed = true;
            }
            break;
        }
        case Gravity.RIGHT: {

            final int right = display_width - x + _OffsetX;

            if(lp.rightMargin != right) {
                lp.rightMargin = right;
                changed = true;
            }
            break;
        }
        default:
            return fail();
        }


        return changed;
    }

    /**
     * Vertical counterpart. Example: anchor top 400, height 60, BOTTOM reference gives y = 460.
     * With TOP gravity and offset 8, topMargin is 468. With BOTTOM gravity on a 1920 px display,
     * bottomMargin is 1920 − 460 + 8 = 1468.
     */
    private boolean layoutVertically(int anchor_top, int display_height) {
        final LayoutParams lp = _LayoutParams;

        boolean changed = false;

        final int anchor_height = _AnchorView.getHeight();

        final int y;

        switch(_AnchorReference & Gravity.VERTICAL_GRAVITY_MASK) {

        case Gravity.TOP:
            y = anchor_top;
            break;
        case Gravity.CENTER_VERTICAL:
            y = anchor_top + _AnchorView.getHeight() / 2;
            break;
        case Gravity.BOTTOM:
            y = anchor_top + _AnchorView.getHeight();
            break;
        case Gravity.FILL_VERTICAL:
            y = anchor_top;
            if(lp.height != anchor_height) {
                lp.height = anchor_height;
                changed = true;
            }
            break;
        default:
            return fail();
        }

        switch(lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) {
        case Gravity.TOP: {
            final int top = y + _OffsetY;

            if(lp.topMargin != top) {
                lp.topMargin = top;
                changed = true;
            }
            break;
        }
        case Gravity.BOTTOM: {

            final int bottom = display_height - y + _OffsetY;

            if(lp.bottomMargin != bottom) {
                lp.bottomMargin = bottom;
                changed = true;
            }
            break;
        }
        default:
            return fail();
        }

        return changed;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

        onLayoutChange();
    }

    public void setAutoVisibility(boolean value) { this._AutoVisibility = value; }

    private boolean _AutoVisibility = true;

    private void onLayoutChange() {

        // Anchor changes arriving outside onStart–onStop are ignored.
        if(_AnchorView == null) return;

        // The anchor's screen position is computed by ViewUtil and read back through getX and getY
        // just after.
        ViewUtil.setLocationOnScreen(_AnchorView);

        final int anchor_left = ViewUtil.getX();
        final int anchor_top = ViewUtil.getY();

        final Resources r = _ContentView.getResources();

        final DisplayMetrics dm = r.getDisplayMetrics();

        boolean changed = false;

        // Both axes are evaluated separately, so neither call is skipped when the other reports a
        // change.
        if(layoutHorizontally(anchor_left, dm.widthPixels)) {
            changed = true;
        }

        if(layoutVertically(anchor_top, dm.heightPixels)) {

            changed = true;
        }

        // Setting the params requests a new layout, so it is done only when a value actually
        // changed.
        if(changed)
            _ContentView.setLayoutParams(_LayoutParams);


        // The balloon copies the anchor's visibility on each recomputation, hiding it when the
        // anchor is hidden.
        if(_AutoVisibility) {
            final int visibility = _AnchorView.getVisibility();

            _ContentView.setVisibility(visibility);
        }

    }
}
