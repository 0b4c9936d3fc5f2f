/*
 * Reads app assets as either a decoded bitmap or text. Bitmap loading reports an open failure by
 * logging and returning null. Text loading routes each IOException through Assert.fail and returns
 * its result cast to Boolean.
 */
package com.duanqu.qupai.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AssetUtil {

    private static final String TAG = "AssetLoader";

    static public Bitmap loadBitmap(AssetManager assets, String name) {
        InputStream istream;
        try {
            istream = assets.open(name);
        }
        catch (IOException e) {
            Log.e(TAG, "failed to open asset: " + name, e);
            return null;
        }

        // Returns null as well if the stream opens but cannot be decoded as an image.
        return BitmapFactory.decodeStream(istream);
    }

    static public Bitmap loadBitmap(Context context, String name) {
        return loadBitmap(context.getAssets(), name);
    }

    /**
     * Appends the whole asset to the caller's builder and returns true when done. Because text is
     * appended chunk by chunk, a read failure can leave part of the asset in result.
     */
    static public boolean readString(AssetManager assets, String fname, StringBuilder result) {
        InputStream istream;

        try {
            istream = assets.open(fname);
        } catch (IOException e) {
            return (Boolean) Assert.fail(e);
        }

        // Decodes with the platform default charset, since no charset is given.
        InputStreamReader reader = new InputStreamReader(istream);
        char[] buf = new char[4096];

        for (;;) {
            int rv;
            try {
                rv = reader.read(buf, 0, buf.length);
            } catch (IOException e) {
                return (Boolean) Assert.fail(e);
            }

            // read returns -1 at end of stream. A return of 0 just appends nothing and loops
            // again.
            if (rv < 0) break;
            result.append(buf, 0, rv);
        }

        try {
            reader.close();
        } catch (IOException e) {
            return (Boolean) Assert.fail(e);
        }

        return true;
    }


} // class AssetUtil
