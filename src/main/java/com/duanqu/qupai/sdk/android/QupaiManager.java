/*
 * Lazily creates one QupaiServiceImpl from the application context and returns that same instance
 * on every later call.
 */
package com.duanqu.qupai.sdk.android;

import android.content.Context;

import com.duanqu.qupai.sdk.android.impl.QupaiServiceImpl;

public class QupaiManager {
    private static QupaiService qupaiService;

    public static QupaiService getQupaiService(Context context) {
       if (qupaiService == null) {
           qupaiService = new QupaiServiceImpl(context.getApplicationContext());
       }
        return qupaiService;
    }
}
