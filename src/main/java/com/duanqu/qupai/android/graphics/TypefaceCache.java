/*
 * Loads TrueType fonts from the app's assets by bare name and memoizes each result in a map. A
 * process-wide instance is built lazily from the application context, and the static load goes
 * through it. Both entry points are synchronized, so the map is only touched under a lock.
 */
package com.duanqu.qupai.android.graphics;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;

public class TypefaceCache {

    private static final String TAG = TypefaceCache.class.getSimpleName();

    public static TypefaceCache INSTANCE;

    /**
     * Built from the application context so that the cached instance does not hold a shorter-lived
     * context.
     */
    public synchronized static TypefaceCache getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new TypefaceCache(context.getApplicationContext());
        }
        return INSTANCE;
    }

    static public Typeface load(Context ctx, String name) {
        return getInstance(ctx).load(name);
    }

    private final AssetManager _Assets;

    public TypefaceCache(Context context) {
        _Assets = context.getApplicationContext().getAssets();
    }

    private final HashMap<String, Typeface> typefaceCache = new HashMap<String, Typeface>();

    /**
     * Example: "Roboto" maps to asset "fonts/Roboto.ttf". A null name returns the default typeface
     * without touching the map.
     */
    public synchronized Typeface load(String font_name) {
        if (font_name == null) {
            return Typeface.DEFAULT;
        }

        if (typefaceCache.containsKey(font_name)) {
            return typefaceCache.get(font_name);
        }

        String font_file = String.format("fonts/%s.ttf", font_name);

        Typeface typeface = null;
        try {
            typeface = Typeface.createFromAsset(_Assets, font_file);
        }
        catch (Throwable tr) {
            Log.e(TAG, "failed to load typeface: " + font_file);
        }

        if (typeface == null) {
            typeface = Typeface.DEFAULT;
        }

        // Fallbacks are cached too, so a font that failed once is not retried for the same name.
        typefaceCache.put(font_name, typeface);
        return typeface;
    }


}
