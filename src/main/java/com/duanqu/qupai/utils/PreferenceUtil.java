/*
 * Picks a SharedPreferences store: the default one when no name is given, otherwise a private
 * named file.
 */
package com.duanqu.qupai.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtil {

    static public SharedPreferences getSharedPreferences(Context context, String name) {
        if (name == null) {
            return PreferenceManager.getDefaultSharedPreferences(context);
        }
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

}
