/*
 * A Dagger Factory for SoundProjectFactoryClient. Each call to get() builds a new client around
 * the repository that the provider currently supplies, and create is the static way to build the
 * factory from that provider.
 */
package com.duanqu.qupai.orch.android;

import com.duanqu.qupai.asset.AssetRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SoundProjectFactoryClient_Factory implements Factory<SoundProjectFactoryClient> {
  private final Provider<AssetRepository> repoProvider;

  public SoundProjectFactoryClient_Factory(Provider<AssetRepository> repoProvider) {
    // This check runs only when JVM assertions are enabled.
    assert repoProvider != null;
    this.repoProvider = repoProvider;
  }

  @Override
  public SoundProjectFactoryClient get() {
    return new SoundProjectFactoryClient(repoProvider.get());
  }

  public static Factory<SoundProjectFactoryClient> create(Provider<AssetRepository> repoProvider) {
    return new SoundProjectFactoryClient_Factory(repoProvider);
  }
}
