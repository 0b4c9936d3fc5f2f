/*
 * Resolves plain image sources for StageHost by URI scheme. Files are decoded by path and assets
 * through the context's AssetManager. Anything else, including data that cannot be decoded, gives
 * null so the next resolver can try.
 */
package com.duanqu.qupai.stage.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images stored as files or as app assets: "file://" URIs, absolute paths, and
 * "assets://" URIs whose host and path name the asset.
 */
public class BitmapLoader implements StageHost.BitmapResolver {

    private static final String TAG = "BitmapLoader";

    private final Context _Context;

    public BitmapLoader(Context context) {
        _Context = context;
    }

    @Override
    public Bitmap resolveBitmap(String uri) {
        final Uri parsed = Uri.parse(uri);
        final String scheme = parsed.getScheme();

        if ("file".equals(scheme)) {
            return BitmapFactory.decodeFile(parsed.getPath());
        }
        // A bare path such as "/sdcard/a.png" parses with no scheme, so it is decoded exactly as
        // given.
        if (scheme == null && uri.startsWith("/")) {
            return BitmapFactory.decodeFile(uri);
        }
        if ("assets".equals(scheme)) {
            final String asset = parsed.getHost() + parsed.getPath();
            try {
                final InputStream in = _Context.getAssets().open(asset);
                try {
                    // decodeStream returns null for data it cannot decode; the stream is closed in
                    // either case.
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "failed to open asset: " + asset, e);
                return null;
            }
        }
        return null;
    }
}
