/*
 * Dagger factory that builds a new AssetDownloadManagerImpl on each get() call, passing it an
 * AssetRepository pulled from the stored provider; the static create() wraps a provider into such
 * a factory.
 */
package com.duanqu.qupai.editor;

import com.duanqu.qupai.asset.AssetRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AssetDownloadManagerImpl_Factory implements Factory<AssetDownloadManagerImpl> {
  private final Provider<AssetRepository> repoProvider;

  public AssetDownloadManagerImpl_Factory(Provider<AssetRepository> repoProvider) {
    assert repoProvider != null;
    this.repoProvider = repoProvider;
  }

  @Override
  public AssetDownloadManagerImpl get() {
    AssetDownloadManagerImpl instance = new AssetDownloadManagerImpl(repoProvider.get());
    return instance;
  }

  public static Factory<AssetDownloadManagerImpl> create(Provider<AssetRepository> repoProvider) {
    return new AssetDownloadManagerImpl_Factory(repoProvider);
  }
}
