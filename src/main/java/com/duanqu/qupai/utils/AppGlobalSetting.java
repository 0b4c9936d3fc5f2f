/*
 * Stores ints, strings and booleans by key in one private preferences file. Each setter makes its
 * own edit, and each getter returns the stored value or the given default.
 */
package com.duanqu.qupai.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app-wide settings (the auth result, the client-info flag), kept in the
 * "qupai.minisdk.auth_setting" shared preferences that live.LiveRecorderManager also reads
 * directly.
 */
public class AppGlobalSetting {
    private static final String PREF_NAME = "qupai.minisdk.auth_setting";

    private final SharedPreferences _Preferences;

    public AppGlobalSetting(Context context) {
        _Preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void saveGlobalConfigItem(String key, int value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getter right after already sees the new value.
        _Preferences.edit().putInt(key, value).apply();
    }

    public void saveGlobalConfigItem(String key, String value) {
        _Preferences.edit().putString(key, value).apply();
    }

    public void saveGlobalConfigItem(String key, boolean value) {
        _Preferences.edit().putBoolean(key, value).apply();
    }

    public int getIntGlobalItem(String key, int defaultValue) {
        // Reading a key with a getter of another type than it was saved with throws
        // ClassCastException.
        return _Preferences.getInt(key, defaultValue);
    }

    public String getStringGlobalItem(String key, String defaultValue) {
        return _Preferences.getString(key, defaultValue);
    }

    public boolean getBooleanGlobalItem(String key, boolean defaultValue) {
        return _Preferences.getBoolean(key, defaultValue);
    }
}
