/*
 * Passes the context and theme resource straight to the framework constructor and adds no
 * behaviour of its own.
 */
package com.duanqu.qupai.widget.android.app;

import android.content.Context;

/**
 * The framework progress dialog, built with an explicit theme.
 */
public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context, int theme) {
        super(context, theme);
    }
}
