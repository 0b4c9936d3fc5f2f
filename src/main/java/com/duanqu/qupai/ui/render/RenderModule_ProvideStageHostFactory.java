/*
 * Dagger factory for the StageHost from RenderModule.provideStageHost. Each get() first resolves a
 * Context and an AssetResolver from their providers, then passes both to the module method.
 */
package com.duanqu.qupai.ui.render;

import android.content.Context;

import com.duanqu.qupai.asset.AssetResolver;
import com.duanqu.qupai.stage.android.StageHost;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RenderModule_ProvideStageHostFactory implements Factory<StageHost> {
  private final RenderModule module;
  
  private final Provider<Context> contextProvider;
  
  private final Provider<AssetResolver> asset_resolverProvider;

  public RenderModule_ProvideStageHostFactory(RenderModule module,
      Provider<Context> contextProvider,
      Provider<AssetResolver> asset_resolverProvider) {  
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert asset_resolverProvider != null;
    this.asset_resolverProvider = asset_resolverProvider;
  }

  @Override
  public StageHost get() {    
    // Both dependencies are fetched fresh on every call. Any caching of them depends on how their
    // providers are scoped.
    StageHost provided = module.provideStageHost(contextProvider.get(), asset_resolverProvider.get());
      // A null from the module is rejected, because the provide method is not declared @Nullable.
      if (provided == null) {
        throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
      }
      return provided;
  }

  public static Factory<StageHost> create(RenderModule module,
      Provider<Context> contextProvider,
      Provider<AssetResolver> asset_resolverProvider) {    
    return new RenderModule_ProvideStageHostFactory(module, contextProvider, asset_resolverProvider);
  }
}
