/*
 * Collects image resolvers through a Builder and answers the native stage's image requests by
 * asking each resolver in turn. The Builder's list is copied to an array in get(), so resolvers
 * added to the builder afterwards do not reach a host already built. resolveBitmap and dispose
 * share the monitor, so dispose waits for any lookup in progress, and later lookups see the empty
 * array.
 */
package com.duanqu.qupai.stage.android;

import android.graphics.Bitmap;
import android.util.Log;

import com.duanqu.qupai.jni.CalledByNative;

import java.util.ArrayList;

/**
 * What the native stage asks of the Java side while it renders a scene: the images that the
 * scene's sources name. It is handed to RenderTask and SurfaceStage; the resolvers are asked in
 * the order they were added, and the first image found is used.
 */
public final class StageHost {

    private static final String TAG = "StageHost";

    /**
     * Gives the image for a source URI, or null if the URI is not one it knows.
     */
    public interface BitmapResolver {
        Bitmap resolveBitmap(String uri);
    }

    public static final class Builder {

        private final ArrayList<BitmapResolver> _ResolverList = new ArrayList<BitmapResolver>();

        public Builder addBitmapResolver(BitmapResolver resolver) {
            _ResolverList.add(resolver);
            return this;
        }

        public StageHost get() {
            return new StageHost(this);
        }
    }

    private BitmapResolver[] _ResolverList;

    private StageHost(Builder b) {
        _ResolverList = b._ResolverList.toArray(new BitmapResolver[b._ResolverList.size()]);
    }

    /**
     * May be called on the native render thread. A disposed host resolves nothing.
     */
    @CalledByNative
    public synchronized Bitmap resolveBitmap(String uri) {
        for (BitmapResolver resolver : _ResolverList) {
            final Bitmap bitmap = resolver.resolveBitmap(uri);
            if (bitmap != null) {
                return bitmap;
            }
        }
        // Every resolver returned null, and the native side receives null.
        Log.e(TAG, "no image for: " + uri);
        return null;
    }

    /**
     * Drops the resolvers, and with them the context and asset resolver they hold.
     */
    public synchronized void dispose() {
        // An empty array rather than null keeps the loop in resolveBitmap valid after dispose.
        _ResolverList = new BitmapResolver[0];
    }
}
