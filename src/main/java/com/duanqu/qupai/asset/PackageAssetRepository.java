/*
 * Repository implementation whose constructor ignores its asset manager and JSON arguments and
 * holds no data, so every lookup finds nothing: find returns the null effect list, resolveAsset,
 * group, bundle and id queries return null, and sharing does nothing.
 */
package com.duanqu.qupai.asset;

import android.content.Context;
import android.content.res.AssetManager;

import com.duanqu.qupai.json.JSONSupport;

import java.util.List;

import javax.annotation.Nonnull;

public class PackageAssetRepository extends AssetRepository {

    public PackageAssetRepository(AssetManager assets, final JSONSupport json) {
    }
    @Override
    public List<? extends AssetInfo> find(@Nonnull Kind kind) {
        return _EffectList;
    }

    @Override
    public AssetInfo resolveAsset(@Nonnull AssetID asset_id) {
        // The effect list is always null here, so no asset is resolved.
        if(_EffectList == null) {
            return null;
        }
        // Matches on the numeric id only; the asset type in the AssetID is not compared.
        for(AssetInfo info : _EffectList) {
            // The info's long id is compared with the int id widened to long.
            if(info.getID() == asset_id.id) {
                return info;
            }
        }
        return null;
    }

    private final List<? extends AssetInfo> _EffectList = null;

    @Override
    public List<? extends AssetInfo> findGroup(@Nonnull Kind kind, int utility) {
        return null;
    }

    @Override
    public AssetBundle resolveAssetBundle(@Nonnull AssetID asset_id) {
        return null;
    }

    @Override
    public List<? extends AssetGroup> getGroupList(@Nonnull Kind kind) {
        return null;
    }

    @Override
    public AssetInfo find(@Nonnull Kind kind, long id) {
        return null;
    }

    @Override
    public void shareToWX(Context context, String tiltle, String thumbnailUrl, String shareUrl, String desc, int type , long id) {
    }

}
