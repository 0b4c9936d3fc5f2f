/*
 * Dagger factory that yields the editor's DownloadManager. On every get call it asks EditorModule
 * for one, passing the AssetRepository supplied by the injected provider.
 */
package com.duanqu.qupai.editor;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.asset.DownloadManager;

import dagger.internal.Factory;

import javax.annotation.Nullable;
import javax.inject.Provider;

public final class EditorModule_ProvideDownloadManagerFactory implements Factory<DownloadManager> {
    private final EditorModule module;
    private final Provider<AssetRepository> repoProvider;

    public EditorModule_ProvideDownloadManagerFactory(EditorModule module, Provider<AssetRepository> repoProvider) {
        // These asserts run only when assertions are enabled; otherwise null arguments are
        // accepted without a check.
        assert module != null;
        this.module = module;
        assert repoProvider != null;
        this.repoProvider = repoProvider;
    }

    /**
     * May return null, since the module's provider is marked nullable.
     */
    @Override @Nullable
    public DownloadManager get() {
        return module.provideDownloadManager(repoProvider.get());
    }

    public static Factory<DownloadManager> create(EditorModule module, Provider<AssetRepository> repoProvider) {
        return new EditorModule_ProvideDownloadManagerFactory(module, repoProvider);
    }
}
