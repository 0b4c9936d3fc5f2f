/*
 * Wraps another drawable. Bounds, alpha, colour filter, opacity and intrinsic size are all
 * forwarded to it, and it is drawn under a canvas rotation of _CurrentFrame × 360 / framesCount
 * degrees. This drawable is also the Runnable it schedules: each run moves one frame forward,
 * invalidates, and while running schedules the next run frameDuration milliseconds later. It is
 * the inner drawable's callback, so the inner drawable's invalidations and schedules go out
 * through this drawable's own host.
 */
package com.duanqu.qupai.widget.android.graphics.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Turns a drawable about its centre in steps: framesCount steps per full turn, one step every
 * frameDuration milliseconds, while started. A progress bar starts and stops it as an
 * indeterminate drawable.
 */
public class AnimatedRotateDrawable extends Drawable implements Drawable.Callback, Runnable, Animatable {

    public static AnimatedRotateDrawable wrap(Drawable drawable, int frameDuration, int framesCount) {
        return new AnimatedRotateDrawable(drawable, frameDuration, framesCount);
    }

    private final Drawable _Drawable;
    private final int _FrameDuration;
    private final int _FramesCount;
    private final float _Increment;

    private int _CurrentFrame;
    private boolean _Running;

    private AnimatedRotateDrawable(Drawable drawable, int frameDuration, int framesCount) {
        _Drawable = drawable;
        _FrameDuration = frameDuration;
        _FramesCount = framesCount;
        // Example: with 12 frames each step turns 30 degrees.
        _Increment = 360.0f / framesCount;
        // Without this callback, the inner drawable's invalidations would never reach the view
        // that shows this drawable.
        drawable.setCallback(this);
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = _Drawable.getBounds();
        // Save and restore keep the rotation from affecting whatever the host draws afterwards.
        final int save_count = canvas.save();
        // Turns about the inner drawable's centre; its bounds follow this drawable's through
        // onBoundsChange.
        canvas.rotate(_CurrentFrame * _Increment, bounds.exactCenterX(), bounds.exactCenterY());
        _Drawable.draw(canvas);
        canvas.restoreToCount(save_count);
    }

    @Override
    public void start() {
        // The guard stops a repeated start() from pushing the next frame back.
        if (!_Running) {
            _Running = true;
            nextFrame();
        }
    }

    @Override
    public void stop() {
        _Running = false;
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return _Running;
    }

    private void nextFrame() {
        // Removed first so that at most one run is ever pending.
        unscheduleSelf(this);
        scheduleSelf(this, SystemClock.uptimeMillis() + _FrameDuration);
    }

    @Override
    public void run() {
        // Wraps around: with 12 frames, frame 11 is followed by frame 0.
        _CurrentFrame = (_CurrentFrame + 1) % _FramesCount;
        invalidateSelf();
        if (_Running) {
            nextFrame();
        }
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        _Drawable.setVisible(visible, restart);
        // super.setVisible reports whether the visibility actually changed.
        boolean changed = super.setVisible(visible, restart);
        if (visible) {
            if (changed || restart) {
                // Becoming visible starts again from the unturned frame. The pending run was
                // removed when hidden, so it is scheduled again if still running.
                _CurrentFrame = 0;
                if (_Running) nextFrame();
            }
        } else {
            // Hiding stops the ticks but keeps _Running, so showing it again resumes the turning.
            unscheduleSelf(this);
        }
        return changed;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        _Drawable.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return _Drawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return _Drawable.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        _Drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        _Drawable.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return _Drawable.getOpacity();
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}
