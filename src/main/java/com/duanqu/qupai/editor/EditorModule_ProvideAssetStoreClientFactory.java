/*
 * Supplies the fragment's AssetRepositoryClient by passing the repository from repoProvider to
 * EditorModule.provideAssetStoreClient on each get(), and refuses a null result.
 */
package com.duanqu.qupai.editor;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.asset.AssetRepositoryClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EditorModule_ProvideAssetStoreClientFactory implements Factory<AssetRepositoryClient> {
    private final EditorModule module;
    private final Provider<AssetRepository> repoProvider;

    public EditorModule_ProvideAssetStoreClientFactory(EditorModule module, Provider<AssetRepository> repoProvider) {
        // Checked only when Java assertions are enabled.
        assert module != null;
        this.module = module;
        assert repoProvider != null;
        this.repoProvider = repoProvider;
    }

    @Override
    public AssetRepositoryClient get() {
        AssetRepositoryClient provided = module.provideAssetStoreClient(repoProvider.get());
        // A null from the module method becomes a NullPointerException here instead of being
        // handed on to whatever depends on the client.
        if (provided == null)
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        return provided;
    }

    public static Factory<AssetRepositoryClient> create(EditorModule module, Provider<AssetRepository> repoProvider) {
        return new EditorModule_ProvideAssetStoreClientFactory(module, repoProvider);
    }
}
