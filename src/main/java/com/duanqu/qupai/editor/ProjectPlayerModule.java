/*
 * Builds the project player for a fragment-scoped Dagger graph: a StageHost assembled from two
 * bitmap resolvers and wrapped in a ProjectPlayerControl.
 */
package com.duanqu.qupai.editor;

import android.content.Context;

import com.duanqu.qupai.asset.AssetResolver;
import com.duanqu.qupai.dagger.PerFragment;
import com.duanqu.qupai.media.android.ProjectPlayerControl;
import com.duanqu.qupai.stage.android.BitmapGenerator;
import com.duanqu.qupai.stage.android.BitmapLoader;
import com.duanqu.qupai.stage.android.StageHost;

import dagger.Module;
import dagger.Provides;

@Module
public class ProjectPlayerModule {

    /**
     * One player per fragment, on a stage host of its own that loads stored images first and
     * draws sprites second, like the render page's.
     */
    @Provides
    @PerFragment
    ProjectPlayerControl provideProjectPlayerControl(Context context, AssetResolver asset_resolver) {

        // A new host is built on every call; the @PerFragment scope is what makes one fragment
        // reuse the result.
        final StageHost host = new StageHost.Builder()
                .addBitmapResolver(new BitmapLoader(context))
                .addBitmapResolver(new BitmapGenerator(asset_resolver))
                .get();

        // The host is only kept by the control it is handed to.
        return new ProjectPlayerControl(host);
    }
}
