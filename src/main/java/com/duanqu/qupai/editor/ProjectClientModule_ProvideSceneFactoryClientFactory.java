/*
 * Dagger factory that supplies SceneFactory.Client by fetching a SceneFactoryClientImpl from its
 * provider and passing it through ProjectClientModule.provideSceneFactoryClient, which returns it
 * unchanged. It caches nothing, and get throws NullPointerException if the module returns null.
 */
package com.duanqu.qupai.editor;

import com.duanqu.qupai.stage.SceneFactory;
import com.duanqu.qupai.stage.android.SceneFactoryClientImpl;

import dagger.internal.Factory;

public final class ProjectClientModule_ProvideSceneFactoryClientFactory implements Factory<SceneFactory.Client> {
  private final ProjectClientModule module;
  private final javax.inject.Provider<SceneFactoryClientImpl> implProvider;

  public ProjectClientModule_ProvideSceneFactoryClientFactory(
      ProjectClientModule module, javax.inject.Provider<SceneFactoryClientImpl> implProvider) {
    assert module != null;
    this.module = module;
    assert implProvider != null;
    this.implProvider = implProvider;
  }

  /**
   * Each call asks the provider again, so whether the same implementation comes back depends on
   * how that provider is scoped.
   */
  @Override public SceneFactory.Client get() {
    SceneFactory.Client provided = module.provideSceneFactoryClient(implProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<SceneFactory.Client> create(
      ProjectClientModule module, javax.inject.Provider<SceneFactoryClientImpl> implProvider) {
    return new ProjectClientModule_ProvideSceneFactoryClientFactory(module, implProvider);
  }
}
