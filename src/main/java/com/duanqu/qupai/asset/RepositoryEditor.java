/*
 * Mutating operations on an asset repository: adding assets, updating paster groups and category
 * recommendations, and recording asset use.
 */
package com.duanqu.qupai.asset;

import javax.annotation.Nonnull;

/**
 * Allows to modify resources.
 */
public interface RepositoryEditor {

    @Deprecated
    boolean addAsset(AssetInfo info);


    void updatePaster(AssetGroup group);
    void updateDIYCategoryRecommendNews(int index, int id, boolean checked);
    boolean onAssetUsed(@Nonnull AssetInfo info);

}
