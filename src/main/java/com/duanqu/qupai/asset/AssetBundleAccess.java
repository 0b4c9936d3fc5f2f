/*
 * Gives callers outside the package the bundle's package-private sound URI.
 */
package com.duanqu.qupai.asset;

/**
 * Reads the parts of a bundle that only some kinds of asset have.
 */
public class AssetBundleAccess {

    /**
     * The music of an MV bundle; null when the MV has none.
     */
    public static String getMVSound(AssetBundle bundle) {
        return bundle.getSoundURIString();
    }
}
