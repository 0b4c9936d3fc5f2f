/*
 * Dagger factory for SoundProjectFactoryClient. It keeps one provider for the repository and one
 * for the object mapper. Each call to get() builds a new client from the values those providers
 * return at that moment. The static create method is the usual entry point for wiring.
 */
package com.duanqu.qupai.orch.android;

import com.duanqu.qupai.asset.AssetRepository;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SoundProjectFactoryClient_Factory implements Factory<SoundProjectFactoryClient> {
    private final Provider<AssetRepository> repoProvider;
    private final Provider<ObjectMapper> mapperProvider;

    public SoundProjectFactoryClient_Factory(Provider<AssetRepository> repoProvider, Provider<ObjectMapper> mapperProvider) {
        // These null checks run only when the JVM has assertions enabled.
        assert repoProvider != null;
        this.repoProvider = repoProvider;
        assert mapperProvider != null;
        this.mapperProvider = mapperProvider;
    }

    @Override
    public SoundProjectFactoryClient get() {
        return new SoundProjectFactoryClient(
                repoProvider.get(), mapperProvider.get());
    }

    public static Factory<SoundProjectFactoryClient> create(Provider<AssetRepository> repoProvider, Provider<ObjectMapper> mapperProvider) {
        return new SoundProjectFactoryClient_Factory(repoProvider, mapperProvider);
    }
}
