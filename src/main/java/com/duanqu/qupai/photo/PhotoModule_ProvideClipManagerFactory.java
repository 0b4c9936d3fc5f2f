/*
 * Supplies ClipManager instances for Dagger. Each get() calls the module's provideClipManager with
 * fresh values from the options and connection providers. The constructor asserts that its
 * arguments are non-null when assertions are enabled.
 */
package com.duanqu.qupai.photo;

import com.duanqu.qupai.engine.session.ProjectOptions;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.recorder.ClipManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PhotoModule_ProvideClipManagerFactory implements Factory<ClipManager> {
  private final PhotoModule module;
  private final Provider<ProjectOptions> optionsProvider;
  private final Provider<ProjectConnection> connProvider;

  public PhotoModule_ProvideClipManagerFactory(
      PhotoModule module,
      Provider<ProjectOptions> optionsProvider,
      Provider<ProjectConnection> connProvider) {  
    assert module != null;
    this.module = module;
    assert optionsProvider != null;
    this.optionsProvider = optionsProvider;
    assert connProvider != null;
    this.connProvider = connProvider;
  }

  @Override
  public ClipManager get() {  
    ClipManager provided = module.provideClipManager(optionsProvider.get(), connProvider.get());
    // provideClipManager is not marked @Nullable, so a null result raises NullPointerException
    // instead of being injected.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static factory that wraps the constructor with the same three arguments.
   */
  public static Factory<ClipManager> create(
      PhotoModule module,
      Provider<ProjectOptions> optionsProvider,
      Provider<ProjectConnection> connProvider) {  
    return new PhotoModule_ProvideClipManagerFactory(module, optionsProvider, connProvider);
  }
}
