/*
 * Keeps the scroll state as the adapter position of the first visible item plus its pixel offset,
 * and rebuilds every child from that state on each layout. Current children go to scrap lists by
 * view type; items are then fetched from the adapter, measured and placed left to right until the
 * right padding edge is covered. Dragging and flinging only change _FirstOffset and call
 * layoutChildren, which normalizes the position and offset and stops the list at either end. A tap
 * is matched to a child, and performItemClick records the checked position before the listener is
 * told.
 */
package com.duanqu.qupai.widget.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Checkable;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * A list that shows its adapter's items side by side and scrolls horizontally (drag and fling).
 * Only the items in view exist as children; views that leave are reused through the adapter's
 * convertView. At most one item is checked: a tap checks it, and the checked item's view is
 * shown checked (Checkable views) or activated (other views).
 */
public class HListView extends HAdapterView<ListAdapter> {

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final ViewConfiguration conf = ViewConfiguration.get(context);
        // Finger movement up to this distance still counts as a tap.
        _TouchSlop = conf.getScaledTouchSlop();
        _MinimumVelocity = conf.getScaledMinimumFlingVelocity();
        _MaximumVelocity = conf.getScaledMaximumFlingVelocity();
        _Scroller = new OverScroller(context);
    }

    private ListAdapter _Adapter;

    private final DataSetObserver _Observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            onDataChange();
        }

        @Override
        public void onInvalidated() {
            onDataChange();
        }
    };

    @Override
    public ListAdapter getAdapter() {
        return _Adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter is unregistered so that its changes no longer trigger a layout here.
        if (_Adapter != null) {
            _Adapter.unregisterDataSetObserver(_Observer);
        }
        _Adapter = adapter;
        _FirstPosition = 0;
        _FirstOffset = 0;
        _CheckedPosition = INVALID_POSITION;
        // Scroll position and checked item start over for the new adapter.
        _ScrapList.clear();
        if (_Adapter != null) {
            _Adapter.registerDataSetObserver(_Observer);
        }
        updateEmptyStatus(_Adapter == null || _Adapter.isEmpty());
        requestLayout();
    }

    private void onDataChange() {
        // View types may have changed with the data.
        _ScrapList.clear();
        // Position and checked item are kept; if the item count shrank, layoutChildren clamps the
        // position.
        updateEmptyStatus(_Adapter.isEmpty());
        requestLayout();
        invalidate();
    }

    // Checked item //

    private int _CheckedPosition = INVALID_POSITION;

    public int getCheckedItemPosition() {
        return _CheckedPosition;
    }

    /**
     * Unchecking a position that is not the checked one changes nothing, but the children are
     * refreshed either way.
     */
    public void setItemChecked(int position, boolean value) {
        if (value) {
            _CheckedPosition = position;
        } else if (_CheckedPosition == position) {
            _CheckedPosition = INVALID_POSITION;
        }

        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            // Child i is adapter position _FirstPosition + i, because layoutChildren adds children
            // in order starting at _FirstPosition. Example: first position 5, child 2 is item 7.
            setViewChecked(getChildAt(i), _FirstPosition + i == _CheckedPosition);
        }
    }

    private static void setViewChecked(View view, boolean checked) {
        if (view instanceof Checkable) {
            ((Checkable) view).setChecked(checked);
        } else {
            view.setActivated(checked);
        }
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        // The item is checked even when no listener is set, and a listener already sees the new
        // checked position.
        setItemChecked(position, true);
        return super.performItemClick(view, position, id);
    }

    // Layout //

    /**
     * Adapter position of the first child, and the distance of its left edge from the left
     * padding (0 or less).
     */
    private int _FirstPosition;
    /**
     * Example: a first item 100 wide with offset −30 shows its right 70 pixels.
     */
    private int _FirstOffset;

    /**
     * Reusable views, one list per adapter view type.
     */
    private final ArrayList<ArrayList<View>> _ScrapList = new ArrayList<ArrayList<View>>();
    /**
     * View type of each child, in child order.
     */
    private final ArrayList<Integer> _ChildTypeList = new ArrayList<Integer>();

    /**
     * Kept so that items measured during layout, outside onMeasure, get the same height spec.
     */
    private int _HeightMeasureSpec;

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // By default items wrap their width and fill the height.
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        _HeightMeasureSpec = heightMeasureSpec;

        final int padding_h = getPaddingLeft() + getPaddingRight();
        final int padding_v = getPaddingTop() + getPaddingBottom();

        int child_w = 0;
        int child_h = 0;
        // The first item is measured only when the width is unbounded or the height is not exact;
        // an exact height with a bounded width needs no item at all.
        if (_Adapter != null && _Adapter.getCount() > 0
                && (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                    || MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)) {
            // Without a given size the list is as high (and, unbounded, as wide) as its first item.
            final int type = _Adapter.getItemViewType(0);
            final View child = obtainView(0, type);
            measureItem(child);
            child_w = child.getMeasuredWidth();
            child_h = child.getMeasuredHeight();
            // The measured view goes to scrap so the layout pass reuses it instead of asking the
            // adapter for a new one.
            addScrap(child, type);
        }

        // A given width, AT_MOST included, is taken as it is; only an unbounded width comes from
        // the first item.
        final int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Math.max(child_w + padding_h, getSuggestedMinimumWidth())
                : MeasureSpec.getSize(widthMeasureSpec);
        // Example: height AT_MOST 500, an item 120 high and padding 10 give 130.
        final int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec)
                : resolveSize(Math.max(child_h + padding_v, getSuggestedMinimumHeight()), heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
    }

    private void layoutChildren() {
        // Every layout starts from no children; all views come back from scrap or the adapter.
        recycleChildren();

        if (_Adapter == null) {
            return;
        }
        final int count = _Adapter.getCount();
        if (count == 0) {
            _FirstPosition = 0;
            _FirstOffset = 0;
            return;
        }
        // If the adapter shrank past the first position, the list jumps to its last item.
        if (_FirstPosition >= count) {
            _FirstPosition = count - 1;
            _FirstOffset = 0;
        }

        final int inner_left = getPaddingLeft();
        final int inner_right = getWidth() - getPaddingRight();

        // A gap before the first item is filled with the items before it.
        while (_FirstOffset > 0 && _FirstPosition > 0) {
            _FirstPosition--;
            _FirstOffset -= getItemWidth(_FirstPosition);
        }
        // At the first item nothing can fill the gap, so the list is pinned to its left edge.
        if (_FirstPosition == 0 && _FirstOffset > 0) {
            _FirstOffset = 0;
        }
        // Items wholly left of the view are skipped.
        while (_FirstPosition < count - 1) {
            final int w = getItemWidth(_FirstPosition);
            if (_FirstOffset + w > 0) break;
            _FirstOffset += w;
            _FirstPosition++;
        }

        int x = inner_left + _FirstOffset;
        int position = _FirstPosition;
        // The last child added may reach past the right edge.
        while (position < count && x < inner_right) {
            x += addChild(position, x).getMeasuredWidth();
            position++;
        }

        // The last item never stops short of the right edge while there are items off the left.
        if (position == count && x < inner_right && !(_FirstPosition == 0 && _FirstOffset >= 0)) {
            _FirstOffset += inner_right - x;
            layoutChildren();
        }
    }

    private View addChild(int position, int left) {
        final int type = _Adapter.getItemViewType(position);
        final View child = obtainView(position, type);

        LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            lp = generateDefaultLayoutParams();
        }
        // addViewInLayout does not request another layout, which would loop, since this runs
        // inside onLayout.
        addViewInLayout(child, -1, lp, true);
        // Kept parallel to the children so recycleChildren can file each view under its type.
        _ChildTypeList.add(type);

        measureItem(child);
        final int top = getPaddingTop();
        // All items are aligned at the top padding; only their x position differs.
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());

        // A reused view may still show an old check state, so the state is set every time.
        setViewChecked(child, position == _CheckedPosition);
        return child;
    }

    private void measureItem(View child) {
        LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            lp = generateDefaultLayoutParams();
            child.setLayoutParams(lp);
        }
        // The height follows the list's height spec, its padding and lp.height, as in a normal
        // view group.
        final int height_spec = getChildMeasureSpec(_HeightMeasureSpec,
                getPaddingTop() + getPaddingBottom(), lp.height);
        // Only a positive width is exact. WRAP_CONTENT, MATCH_PARENT and 0 are all measured
        // unbounded.
        final int width_spec = lp.width > 0
                ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(width_spec, height_spec);
    }

    /**
     * Borrows a view from the adapter, measures it, and returns it to scrap. layoutChildren may
     * call this once per skipped or back-filled item.
     */
    private int getItemWidth(int position) {
        final int type = _Adapter.getItemViewType(position);
        final View child = obtainView(position, type);
        measureItem(child);
        final int width = child.getMeasuredWidth();
        addScrap(child, type);
        return width;
    }

    private View obtainView(int position, int type) {
        View convert = null;
        // A type outside the scrap lists, negative ones included, gets no view to convert.
        if (type >= 0 && type < _ScrapList.size()) {
            final ArrayList<View> scrap = _ScrapList.get(type);
            if (!scrap.isEmpty()) {
                convert = scrap.remove(scrap.size() - 1);
            }
        }
        final View view = _Adapter.getView(position, convert, this);
        // The adapter built a new view instead of reusing the one offered, so that view goes back
        // to scrap.
        if (convert != null && view != convert) {
            addScrap(convert, type);
        }
        return view;
    }

    private void addScrap(View view, int type) {
        // Views with a negative type are never kept for reuse.
        if (type < 0) return;
        while (_ScrapList.size() <= type) {
            _ScrapList.add(new ArrayList<View>());
        }
        _ScrapList.get(type).add(view);
    }

    private void recycleChildren() {
        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            // This depends on _ChildTypeList matching the children one to one, which addChild and
            // the clear below maintain.
            addScrap(getChildAt(i), _ChildTypeList.get(i));
        }
        removeAllViewsInLayout();
        _ChildTypeList.clear();
    }

    /**
     * Moves the items left by dx pixels (right for a negative dx).
     *
     * @return false when the list is already at that end
     */
    private boolean scrollByPixels(int dx) {
        final int old_position = _FirstPosition;
        final int old_offset = _FirstOffset;

        // A positive dx lowers the offset, which moves the content left.
        _FirstOffset -= dx;
        layoutChildren();
        invalidate();

        // Compared after layoutChildren has clamped the state, so at an end the state equals the
        // old one and the result is false.
        return old_position != _FirstPosition || old_offset != _FirstOffset;
    }

    // Touch //

    private final int _TouchSlop;
    private final int _MinimumVelocity;
    private final int _MaximumVelocity;
    private final OverScroller _Scroller;
    private VelocityTracker _VelocityTracker;

    private float _DownX;
    private float _LastX;
    private boolean _Dragging;

    /**
     * The scroller's previous x, used to turn its absolute position into per-frame deltas.
     */
    private int _FlingX;

    private final Runnable _FlingRunnable = new Runnable() {
        @Override
        public void run() {
            // An idle scroller ends the loop without rescheduling.
            if (!_Scroller.computeScrollOffset()) {
                return;
            }
            final int x = _Scroller.getCurrX();
            final int dx = x - _FlingX;
            _FlingX = x;
            // Continues while each step moved the list, or moved nothing, and the scroller still
            // runs. Reaching an end of the list stops the fling.
            if ((dx == 0 || scrollByPixels(dx)) && !_Scroller.isFinished()) {
                postOnAnimation(this);
            } else {
                _Scroller.forceFinished(true);
            }
        }
    };

    private void fling(int velocity) {
        _FlingX = 0;
        // The limits are effectively unbounded; the list's ends are found by scrollByPixels
        // instead.
        _Scroller.fling(0, 0, velocity, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
        postOnAnimation(_FlingRunnable);
    }

    private void onDown(float x) {
        _DownX = x;
        _LastX = x;
        // A touch during a fling stops it and starts a drag.
        _Dragging = !_Scroller.isFinished();
        _Scroller.forceFinished(true);
        removeCallbacks(_FlingRunnable);
    }

    private void startDragIfMoved(float x) {
        if (!_Dragging && Math.abs(x - _DownX) > _TouchSlop) {
            _Dragging = true;
            // _LastX is reset where the slop is crossed, so the first scroll does not jump by the
            // slop distance.
            _LastX = x;
            // Once dragging, the parent may no longer take the gesture for itself.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            onDown(ev.getX());
            break;
        case MotionEvent.ACTION_MOVE:
            startDragIfMoved(ev.getX());
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            _Dragging = false;
            break;
        }
        // Returning true after the slop takes the gesture from the children, so the following
        // moves reach onTouchEvent.
        return _Dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Created on first use and recycled in endTouch.
        if (_VelocityTracker == null) {
            _VelocityTracker = VelocityTracker.obtain();
        }
        _VelocityTracker.addMovement(ev);

        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN: {
            // Keep a drag that onInterceptTouchEvent started by stopping a fling.
            final boolean dragging = _Dragging;
            onDown(ev.getX());
            _Dragging |= dragging;
            break;
        }

        case MotionEvent.ACTION_MOVE: {
            final float x = ev.getX();
            startDragIfMoved(x);
            if (_Dragging) {
                // Positive when the finger moves left. _LastX advances only by the whole pixels
                // used, so fractions carry over. Example: _LastX 100.0 and x 97.6 give dx 2 and
                // _LastX 98.0.
                final int dx = (int) (_LastX - x);
                if (dx != 0) {
                    scrollByPixels(dx);
                    _LastX -= dx;
                }
            }
            break;
        }

        case MotionEvent.ACTION_UP:
            if (_Dragging) {
                // Pixels per second, capped at the system's maximum fling speed.
                _VelocityTracker.computeCurrentVelocity(1000, _MaximumVelocity);
                final int velocity = (int) _VelocityTracker.getXVelocity();
                if (Math.abs(velocity) > _MinimumVelocity) {
                    // Negated because a finger moving right has a positive velocity, while
                    // scrollByPixels moves the content right for a negative dx.
                    fling(-velocity);
                }
            } else {
                // A touch that never passed the slop is treated as a tap at the point where it
                // lifted.
                performClickAt(ev.getX(), ev.getY());
            }
            endTouch();
            break;

        case MotionEvent.ACTION_CANCEL:
            endTouch();
            break;
        }
        // Always consumed, so the list keeps receiving the rest of the gesture.
        return true;
    }

    private void endTouch() {
        _Dragging = false;
        if (_VelocityTracker != null) {
            _VelocityTracker.recycle();
            _VelocityTracker = null;
        }
    }

    private void performClickAt(float x, float y) {
        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);
            // Only the children are tested, so a tap on the padding or past the last item does
            // nothing.
            if (x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                // The same child index to position mapping as in setItemChecked.
                final int position = _FirstPosition + i;
                performItemClick(child, position, _Adapter.getItemId(position));
                return;
            }
        }
    }
}
