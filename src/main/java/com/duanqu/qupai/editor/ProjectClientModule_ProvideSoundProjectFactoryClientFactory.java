/*
 * Dagger factory that supplies SoundProjectFactory.Client by fetching a SoundProjectFactoryClient
 * from its provider and passing it through ProjectClientModule.provideSoundProjectFactoryClient,
 * which returns it unchanged. It keeps no instance of its own, and get throws NullPointerException
 * if the module returns null.
 */
package com.duanqu.qupai.editor;

import com.duanqu.qupai.orch.SoundProjectFactory;
import com.duanqu.qupai.orch.android.SoundProjectFactoryClient;

import dagger.internal.Factory;

public final class ProjectClientModule_ProvideSoundProjectFactoryClientFactory implements Factory<SoundProjectFactory.Client> {
  private final ProjectClientModule module;
  private final javax.inject.Provider<SoundProjectFactoryClient> implProvider;

  public ProjectClientModule_ProvideSoundProjectFactoryClientFactory(
      ProjectClientModule module, javax.inject.Provider<SoundProjectFactoryClient> implProvider) {
    assert module != null;
    this.module = module;
    assert implProvider != null;
    this.implProvider = implProvider;
  }

  /**
   * The provider is asked again on each call, so repeated gets share one implementation only if
   * that provider is scoped to do so.
   */
  @Override public SoundProjectFactory.Client get() {
    SoundProjectFactory.Client provided = module.provideSoundProjectFactoryClient(implProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<SoundProjectFactory.Client> create(
      ProjectClientModule module, javax.inject.Provider<SoundProjectFactoryClient> implProvider) {
    return new ProjectClientModule_ProvideSoundProjectFactoryClientFactory(module, implProvider);
  }
}
