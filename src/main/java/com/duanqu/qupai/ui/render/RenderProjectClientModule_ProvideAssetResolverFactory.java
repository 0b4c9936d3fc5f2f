/*
 * Dagger factory for the AssetResolver binding of RenderProjectClientModule. Each get() resolves a
 * SceneFactoryClient and returns it through provideAssetResolver. Because that module method
 * returns its argument, the result is the same object the SceneFactoryClient provider yields.
 */
package com.duanqu.qupai.ui.render;

import com.duanqu.qupai.asset.AssetResolver;
import com.duanqu.qupai.stage.android.SceneFactoryClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RenderProjectClientModule_ProvideAssetResolverFactory implements Factory<AssetResolver> {
  private final RenderProjectClientModule module;
  
  private final Provider<SceneFactoryClient> implProvider;

  public RenderProjectClientModule_ProvideAssetResolverFactory(RenderProjectClientModule module,
      Provider<SceneFactoryClient> implProvider) {  
    assert module != null;
    this.module = module;
    assert implProvider != null;
    this.implProvider = implProvider;
  }

  @Override
  public AssetResolver get() {    
    // The module returns its argument unchanged, so a null here can only come from the
    // SceneFactoryClient provider.
    AssetResolver provided = module.provideAssetResolver(implProvider.get());
      if (provided == null) {
        throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
      }
      return provided;
  }

  public static Factory<AssetResolver> create(RenderProjectClientModule module,
      Provider<SceneFactoryClient> implProvider) {    
    return new RenderProjectClientModule_ProvideAssetResolverFactory(module, implProvider);
  }
}
