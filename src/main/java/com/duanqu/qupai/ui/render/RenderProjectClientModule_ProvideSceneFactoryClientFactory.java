/*
 * Dagger factory that binds SceneFactoryClientImpl as SceneFactoryClient. Each get() takes an impl
 * from its provider and returns it through provideSceneFactoryClient, which changes only the
 * static type. The other two SceneFactoryClient-based bindings build on top of this one.
 */
package com.duanqu.qupai.ui.render;

import com.duanqu.qupai.stage.android.SceneFactoryClient;
import com.duanqu.qupai.stage.android.SceneFactoryClientImpl;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RenderProjectClientModule_ProvideSceneFactoryClientFactory implements Factory<SceneFactoryClient> {
  private final RenderProjectClientModule module;
  
  private final Provider<SceneFactoryClientImpl> implProvider;

  public RenderProjectClientModule_ProvideSceneFactoryClientFactory(RenderProjectClientModule module,
      Provider<SceneFactoryClientImpl> implProvider) {  
    assert module != null;
    this.module = module;
    assert implProvider != null;
    this.implProvider = implProvider;
  }

  @Override
  public SceneFactoryClient get() {    
    // Whether a new impl is built on each call depends on the scoping of implProvider.
    SceneFactoryClient provided = module.provideSceneFactoryClient(implProvider.get());
      // Rejects null, because the module method is not declared @Nullable.
      if (provided == null) {
        throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
      }
      return provided;
  }

  public static Factory<SceneFactoryClient> create(RenderProjectClientModule module,
      Provider<SceneFactoryClientImpl> implProvider) {    
    return new RenderProjectClientModule_ProvideSceneFactoryClientFactory(module, implProvider);
  }
}
