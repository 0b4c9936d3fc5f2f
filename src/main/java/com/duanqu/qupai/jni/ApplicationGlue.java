/*
 * Hands the application's AssetManager to the native platform through a static entry point; the
 * class cannot be instantiated.
 */
package com.duanqu.qupai.jni;

import android.content.Context;
import android.content.res.AssetManager;

/**
 * the android application glue of QuPai C++ Platform.
 */
public final class ApplicationGlue {
    private static native void _initialize(AssetManager assets_);

    public static synchronized void initialize(Context ctx_) {
        // The application context's assets are used, so the native side never gets an Activity
        // context.
        final Context appContext = ctx_.getApplicationContext();

        ApplicationGlue._initialize(appContext.getAssets());
    }

    private ApplicationGlue() {}
}
