/*
 * Reads typed values from a URI's query string.
 */
package com.duanqu.qupai.utils;

import android.net.Uri;

public final class UriUtil {

    private UriUtil() {}

    /**
     * The query parameter key as an int, or def if the uri has none.
     */
    public static int getQueryI(Uri uri, String key, int def) {
        final String value = uri.getQueryParameter(key);
        if (value == null) {
            return def;
        }
        // A value that is present but not numeric, including an empty one, throws
        // NumberFormatException.
        return Integer.parseInt(value);
    }
}
