/*
 * Package-private holder whose only job is to nest the single-method lookup interface by kind and
 * id.
 */
package com.duanqu.qupai.asset;

/**
 * Holds {@link DataProvider}, the look-up side of {@link AssetRepository}, so that it can be named
 * AssetRepository.DataProvider: a class cannot implement an interface nested in itself.
 */
interface AssetLookup {

    interface DataProvider {

        AssetInfo find(AssetRepository.Kind kind, long id);
    }
}
