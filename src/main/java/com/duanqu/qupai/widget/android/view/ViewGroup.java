/*
 * Abstract ViewGroup base that gives subclasses public or protected versions of view methods, many
 * of them stubs with fixed answers: no right-to-left layout, not inside a scrolling container, and
 * scroll factors of 1. isAttachedToWindow, postOnAnimation and onCancelPendingInputEvents call the
 * platform method on API levels that have it. On older levels they fall back to a locally tracked
 * flag, to ViewCompat, or to doing nothing.
 */
package com.duanqu.qupai.widget.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public abstract class ViewGroup extends android.view.ViewGroup {

    protected static final int FLAG_DISALLOW_INTERCEPT = 0x80000;
    protected int mGroupFlags;

    protected int mPersistentDrawingCache;

    public ViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewGroup(Context context) {
        this(context, null);
    }

    public void resolvePadding() { }

    public boolean isLayoutRtl() {
        return false;
    }

    public boolean isInScrollingContainer() { return false; }

    /**
     * Shifts every child, GONE ones included, by the same offset without a new layout pass.
     */
    public void offsetChildrenTopAndBottom(int offset) {
        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            final View v = getChildAt(i);

            v.offsetTopAndBottom(offset);
        }
    }

    protected void offsetChildrenLeftAndRight(int offset) {
        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            final View v = getChildAt(i);

            v.offsetLeftAndRight(offset);
        }
    }

    public boolean showContextMenu(float x, float y, int metaState) {
        return false;
    }

    public boolean hasOpaqueScrollbars() {
        return false;
    }

    protected void invalidateParentCaches() { }

    /**
     * Assumes the parent is a View; a parent of another type, or no parent, makes the cast or the
     * call throw.
     */
    protected void invalidateParentIfNeeded() {
        View p = (View) getParent();
        p.invalidate();
    }

    protected boolean performButtonActionOnTouchDown(MotionEvent event) { return false; }

    /**
     * Hit test in local coordinates, widened by slop on every side; a width of 100 with slop 8
     * accepts x from -8 up to but not including 108.
     */
    public boolean pointInView(float localX, float localY, float slop) {
        return localX >= -slop && localY >= -slop && localX < ((getRight() - getLeft()) + slop) &&
                localY < ((getBottom() - getTop()) + slop);
    }

    protected float getVerticalScrollFactor() { return 1f; }

    protected float getHorizontalScrollFactor() { return 1f; }

    /**
     * Read only below KitKat, where the platform isAttachedToWindow is missing; the attach and
     * detach callbacks keep it current.
     */
    private boolean _AttachedToWindow;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        _AttachedToWindow = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared before the super call, so on older API levels anything run during the detach
        // already sees false.
        _AttachedToWindow = false;
        super.onDetachedFromWindow();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean isAttachedToWindow() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return super.isAttachedToWindow();
        }else{
            return _AttachedToWindow;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void postOnAnimation(Runnable action) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            super.postOnAnimation(action);
        }else{
            // Older API levels go through the support library's ViewCompat.
            ViewCompat.postOnAnimation(this, action);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onCancelPendingInputEvents() {
        // Below KitKat this call does nothing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            super.onCancelPendingInputEvents();
        }
    }
}
