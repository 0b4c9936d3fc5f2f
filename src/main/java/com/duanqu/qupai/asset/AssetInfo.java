/*
 * Read-only contract for one repository asset: getType and getID together identify it, and getUID
 * and getAssetID return that same pair packed into a long or as an object. The other methods
 * describe how the asset is listed and where its files are.
 */
package com.duanqu.qupai.asset;

/**
 * One asset of the repository (a music track, an MV, a font, a DIY overlay), identified by its
 * (type, id) pair.
 */
public interface AssetInfo {

    int getType();

    long getID();

    /**
     * The id of the group (category) the asset is listed in.
     */
    int getGroupID();

    /**
     * (type, id) in one long, as {@link AssetID#getUID()}.
     */
    long getUID();

    AssetID getAssetID();

    String getTitle();

    String getIconURIString();

    /**
     * Where the asset's files are: a folder for MVs and DIY overlays, null while not downloaded.
     */
    String getContentURIString();

    AssetBundle getContent();

    boolean isLocked();

    boolean isNew();
}
