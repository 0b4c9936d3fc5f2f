/*
 * Dagger factory for the SceneFactory.Client binding. Each get() takes a SceneFactoryClient from
 * its provider and passes it to provideSceneFactoryClient2, which returns that same object typed
 * as SceneFactory.Client, so both bindings share one instance.
 */
package com.duanqu.qupai.ui.render;

import com.duanqu.qupai.stage.SceneFactory;
import com.duanqu.qupai.stage.android.SceneFactoryClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RenderProjectClientModule_ProvideSceneFactoryClient2Factory implements Factory<SceneFactory.Client> {
  private final RenderProjectClientModule module;
  
  private final Provider<SceneFactoryClient> implProvider;

  public RenderProjectClientModule_ProvideSceneFactoryClient2Factory(RenderProjectClientModule module,
      Provider<SceneFactoryClient> implProvider) {  
    assert module != null;
    this.module = module;
    assert implProvider != null;
    this.implProvider = implProvider;
  }

  @Override
  public SceneFactory.Client get() {    
    // The module returns its argument as is, so this factory only retypes what the provider gives.
    SceneFactory.Client provided = module.provideSceneFactoryClient2(implProvider.get());
      // Rejects null, because provideSceneFactoryClient2 is not declared @Nullable.
      if (provided == null) {
        throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
      }
      return provided;
  }

  public static Factory<SceneFactory.Client> create(RenderProjectClientModule module,
      Provider<SceneFactoryClient> implProvider) {    
    return new RenderProjectClientModule_ProvideSceneFactoryClient2Factory(module, implProvider);
  }
}
