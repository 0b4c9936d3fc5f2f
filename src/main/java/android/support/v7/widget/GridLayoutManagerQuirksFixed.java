/*
 * Adjusts GridLayoutManager's anchor handling so that layout starts on a row boundary. Before each
 * layout it rebuilds the span border table from the current size. For a real pass over a non-empty
 * adapter, it then shifts the anchor position to the item that ends a row when laying out from the
 * end, or to the item that starts a row otherwise. The class sits in this package so it can
 * override the package-private onAnchorReady and reach fields such as mSpanSizeLookup,
 * mCachedBorders and mSet.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GridLayoutManagerQuirksFixed extends GridLayoutManager {

    public GridLayoutManagerQuirksFixed(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public GridLayoutManagerQuirksFixed(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    public GridLayoutManagerQuirksFixed(final Context context, final int spanCount, final int orientation, final boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    void onAnchorReady(final RecyclerView.Recycler recycler, final RecyclerView.State state,
                       final AnchorInfo anchorInfo, final int itemDirection) {
        // Borders are rebuilt on every anchor pass, even for an empty adapter or a pre-layout
        // pass, so they always match the current size and padding.
        updateMeasurements();
        // The anchor is left alone during pre-layout and when there are no items, so span lookups
        // never run against positions that don't exist.
        if (state.getItemCount() > 0 && !state.isPreLayout()) {
            if (anchorInfo.mLayoutFromEnd) {
                ensureAnchorIsInLastSpan(anchorInfo);
            } else {
                ensureAnchorIsInFirstSpan(anchorInfo);
            }
        }
        // mSet is reallocated only when the span count has changed, so the array is reused across
        // passes otherwise.
        if (mSet == null || mSet.length != mSpanCount) {
            mSet = new View[mSpanCount];
        }
    }

    // Moves the anchor forward until its item ends in the last span of a row.
    private void ensureAnchorIsInLastSpan(final AnchorInfo anchorInfo) {
        int span = mSpanSizeLookup.getCachedSpanIndex(anchorInfo.mPosition, mSpanCount);
        int spanSize = mSpanSizeLookup.getSpanSize(anchorInfo.mPosition);
        // Stops once the item's end reaches the final span (span + spanSize == mSpanCount) or the
        // position reaches the last item.
        while (span + spanSize < mSpanCount && anchorInfo.mPosition < getItemCount() - 1) {
            // Example with 3 spans of size 1: position 4 has span index 1, and 1+1 < 3, so the
            // anchor moves to 5; index 2 gives 2+1 = 3 and the loop stops.
            anchorInfo.mPosition++;
            span = mSpanSizeLookup.getCachedSpanIndex(anchorInfo.mPosition, mSpanCount);
            spanSize = mSpanSizeLookup.getSpanSize(anchorInfo.mPosition);
        }
    }

    // Moves the anchor back until its item starts in the first span of a row.
    private void ensureAnchorIsInFirstSpan(final AnchorInfo anchorInfo) {
        int span = mSpanSizeLookup.getCachedSpanIndex(anchorInfo.mPosition, mSpanCount);
        // Example with 3 spans of size 1: position 7 has span index 1, so the anchor steps back to
        // 6, whose index is 0. Position 0 always stops the loop.
        while (span > 0 && anchorInfo.mPosition > 0) {
            anchorInfo.mPosition--;
            span = mSpanSizeLookup.getCachedSpanIndex(anchorInfo.mPosition, mSpanCount);
        }
    }

    /**
     * Space across spans is the width minus left and right padding for vertical lists, or the
     * height minus top and bottom padding otherwise.
     */
    private void updateMeasurements() {
        final int totalSpace;
        if (getOrientation() == VERTICAL) {
            totalSpace = getWidth() - getPaddingRight() - getPaddingLeft();
        } else {
            totalSpace = getHeight() - getPaddingBottom() - getPaddingTop();
        }
        calculateItemBorders(totalSpace);
    }

    // Splits the total space into span borders, spreading the leftover pixels evenly.
    private void calculateItemBorders(final int totalSpace) {
        // The old array is kept only when its length fits the span count and its last border
        // already equals totalSpace. Every entry is overwritten below either way.
        if (mCachedBorders == null || mCachedBorders.length != mSpanCount + 1
                || mCachedBorders[mCachedBorders.length - 1] != totalSpace) {
            mCachedBorders = new int[mSpanCount + 1];
        }
        mCachedBorders[0] = 0;
        final int sizePerSpan = totalSpace / mSpanCount;
        final int sizePerSpanRemainder = totalSpace % mSpanCount;
        int consumedPixels = 0;
        int additionalSize = 0;
        for (int i = 1; i <= mSpanCount; i++) {
            int itemSize = sizePerSpan;
            additionalSize += sizePerSpanRemainder;
            // The remainder pixels accumulate and go to the later spans. For totalSpace 10 and 3
            // spans: size 3, remainder 1. At i=3 additionalSize is 3 and 3-3 < 1, so that span
            // gets 4, giving borders 0, 3, 6, 10.
            if (additionalSize > 0 && mSpanCount - additionalSize < sizePerSpanRemainder) {
                itemSize += 1;
                additionalSize -= mSpanCount;
            }
            consumedPixels += itemSize;
            mCachedBorders[i] = consumedPixels;
        }
    }
}
