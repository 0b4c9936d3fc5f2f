/*
 * Lifecycle calls that a guide DialogFragment passes to an overlay: build its view into a
 * FrameLayout, start, stop, then remove it.
 */
package com.duanqu.qupai.editor;

import android.app.DialogFragment;
import android.widget.FrameLayout;

public interface DIYGuideOverlay {

    void onCreateView(DialogFragment fragment, FrameLayout parent);

    void onStart(DialogFragment fragment);

    void onStop(DialogFragment fragment);

    void onDestroyView(DialogFragment fragment, FrameLayout parent);

}
