/*
 * Dagger module that puts the editor fragment and its host activity, as Context, into the graph,
 * and builds one AssetRepositoryClient per fragment scope over the injected AssetRepository, with
 * ProjectClientModule bindings pulled in through includes.
 */
package com.duanqu.qupai.editor;

import android.content.Context;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.asset.AssetRepositoryClient;
import com.duanqu.qupai.dagger.PerFragment;

import dagger.Module;
import dagger.Provides;

@Module(includes = {ProjectClientModule.class})
class EditorModule {

    private final VideoEditFragment2 _Fragment;

    EditorModule(VideoEditFragment2 fragment) {
        _Fragment = fragment;
    }

    @Provides
    VideoEditFragment2 provideFragment() {
        return _Fragment;
    }

    @Provides
    Context provideContext() {
        // getActivity returns null if the fragment is not attached to an activity when this is
        // called.
        return _Fragment.getActivity();
    }

    @Provides
    @PerFragment
    AssetRepositoryClient provideAssetStoreClient(AssetRepository repo) {
        return new AssetRepositoryClient(repo);
    }
}
