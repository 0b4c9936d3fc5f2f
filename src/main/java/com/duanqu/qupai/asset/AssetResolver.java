/*
 * Abstract lookup that turns an asset name into a bitmap or typeface configuration.
 */
package com.duanqu.qupai.asset;

import android.graphics.Bitmap;

import com.duanqu.qupai.stage.TypefaceConfig;

public abstract class AssetResolver {

    abstract public Bitmap resolveBitmap(String name);

    abstract public TypefaceConfig resolveTypeface(String name);
}
