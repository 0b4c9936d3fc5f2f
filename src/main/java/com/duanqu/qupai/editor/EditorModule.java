/*
 * Dagger module built around one Fragment. It supplies the fragment itself, the fragment's
 * activity as Context, and per-fragment asset-store helpers derived from the shared
 * AssetRepository.
 */
package com.duanqu.qupai.editor;

import android.app.Fragment;
import android.content.Context;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.asset.AssetRepositoryClient;
import com.duanqu.qupai.asset.DownloadManager;
import com.duanqu.qupai.dagger.PerFragment;

import dagger.Module;
import dagger.Provides;

import javax.annotation.Nullable;

@Module
class EditorModule {
    EditorModule(Fragment fragment) {
        _Fragment = fragment;
    }

    @Provides
    Fragment provideFragment() { return _Fragment; }

    /**
     * Android's getActivity returns null while the fragment is not attached, so the Context
     * provided here can then be null.
     */
    @Provides
    Context provideContext() { return _Fragment.getActivity(); }

    /**
     * Per-fragment scope means one client wraps the repository for the whole lifetime of the
     * fragment's graph.
     */
    @Provides @PerFragment
    AssetRepositoryClient provideAssetStoreClient(AssetRepository repo) {
        return new AssetRepositoryClient(repo);
    }

    @Provides @Nullable @PerFragment
    DownloadManager provideDownloadManager(AssetRepository repo) {
        return repo.getDownloadManager();
    }

    private final Fragment _Fragment;
}
