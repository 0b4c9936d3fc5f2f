/*
 * Binds one SceneFactoryClientImpl under three types. Within one @PerFragment component, the
 * SceneFactoryClient binding is cached, and the SceneFactory.Client and AssetResolver bindings
 * both return that cached object. All three therefore resolve to one instance per component.
 */
package com.duanqu.qupai.ui.render;

import com.duanqu.qupai.asset.AssetResolver;
import com.duanqu.qupai.dagger.PerFragment;
import com.duanqu.qupai.stage.SceneFactory;
import com.duanqu.qupai.stage.android.SceneFactoryClient;
import com.duanqu.qupai.stage.android.SceneFactoryClientImpl;

import dagger.Module;
import dagger.Provides;

@Module
public class RenderProjectClientModule {

    @PerFragment
    @Provides
    SceneFactoryClient provideSceneFactoryClient(SceneFactoryClientImpl impl) {
        return impl;
    }

    @PerFragment
    @Provides
    SceneFactory.Client provideSceneFactoryClient2(SceneFactoryClient impl) {
        return impl;
    }

    @PerFragment
    @Provides
    AssetResolver provideAssetResolver(SceneFactoryClient impl) {
        return impl;
    }
}
