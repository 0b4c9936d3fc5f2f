package com.duanqu.qupai.stage.android;

import android.content.Context;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.editor.FontManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory that builds a new client on every get(), reading each provider at that time.
 */
public final
class SceneFactoryClientImpl_Factory implements Factory<SceneFactoryClientImpl> {
    private final Provider<Context> contextProvider;
    private final Provider<AssetRepository> repoProvider;
    private final Provider<ObjectMapper> mapperProvider;
    private final Provider<FontManager> fmProvider;

    public SceneFactoryClientImpl_Factory(
            Provider<Context> contextProvider
            , Provider<AssetRepository> repoProvider
            , Provider<ObjectMapper> mapperProvider
            , Provider<FontManager> fmProvider
    ) {
        // These checks run only when assertions are on; otherwise a null provider fails at get().
        assert contextProvider != null;
        this.contextProvider = contextProvider;
        assert repoProvider != null;
        this.repoProvider = repoProvider;
        assert mapperProvider != null;
        this.mapperProvider = mapperProvider;
        assert fmProvider != null;
        this.fmProvider = fmProvider;
    }

    @Override
    public SceneFactoryClientImpl get() {
        return new SceneFactoryClientImpl(
                contextProvider.get()
                , repoProvider.get()
                , mapperProvider.get()
                , fmProvider.get()
        );
    }

    public static Factory<SceneFactoryClientImpl> create(
            Provider<Context> contextProvider
            , Provider<AssetRepository> repoProvider
            , Provider<ObjectMapper> mapperProvider
            , Provider<FontManager> fmProvider
    ) {
        return new SceneFactoryClientImpl_Factory(contextProvider, repoProvider, mapperProvider, fmProvider);
    }
}
