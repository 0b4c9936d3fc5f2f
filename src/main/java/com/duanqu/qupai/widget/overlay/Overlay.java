/*
 * Declares the abstract callbacks an OverlayManager uses to build, show, click, hide and tear down
 * one layer inside a container.
 */
package com.duanqu.qupai.widget.overlay;

import com.duanqu.qupai.widget.FrameLayout;

/**
 * One layer shown by an {@link OverlayManager}. The manager drives the calls in this order:
 * onCreateView, onStart, (onClick...), onStop, onDestroyView.
 */
public abstract class Overlay {

    /**
     * The container is com.duanqu.qupai.widget.FrameLayout, not android's FrameLayout.
     */
    protected abstract void onCreateView(OverlayManager om, FrameLayout container);

    protected abstract void onStart(OverlayManager om);

    protected abstract void onClick();

    protected abstract void onStop(OverlayManager om);

    protected abstract void onDestroyView(OverlayManager om, FrameLayout container);
}
