/*
 * Supplies SoundProjectFactory with asset bundles by passing each AssetID to the injected
 * AssetRepository and returning its result unchanged.
 */
package com.duanqu.qupai.orch.android;

import com.duanqu.qupai.asset.AssetBundle;
import com.duanqu.qupai.asset.AssetID;
import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.orch.SoundProjectFactory;

import javax.inject.Inject;

public class SoundProjectFactoryClient implements SoundProjectFactory.Client {

    private final AssetRepository _Repo;

    @Inject
    public SoundProjectFactoryClient(final AssetRepository repo) {

        _Repo = repo;
    }

    @Override
    public AssetBundle resolveAssetBundle(final AssetID id) {

        return _Repo.resolveAssetBundle(id);
    }
}
