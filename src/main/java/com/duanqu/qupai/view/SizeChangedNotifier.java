package com.duanqu.qupai.view;

import android.view.View;

/**
 * Provides a way to get notified with a listener when view size
 * changes
 */
public interface SizeChangedNotifier {
    /**
     * For a given {@link View} instance allows to set a callback to get
     * notified when {@link View#onSizeChanged(int, int, int, int)} is
     * called.
     * Useful in cases where one wants to get notified not from the
     * implementation class {@link View#onSizeChanged(int, int, int, int)}
     * implementation.
     */
    void setOnSizeChangedListener(Listener listener);

    /**
     * Receives the view, its new size, and its old size.
     */
    interface Listener {
        void onSizeChanged(View view, int w, int h, int oldw, int oldh);
    }
}
