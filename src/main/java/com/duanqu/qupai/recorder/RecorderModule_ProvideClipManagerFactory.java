/*
 * Factory that builds a ClipManager on each get() by pulling ProjectOptions and ProjectConnection
 * from their providers and passing them to RecorderModule.provideClipManager. The static create
 * method is the way to build one.
 */
package com.duanqu.qupai.recorder;

import com.duanqu.qupai.engine.session.ProjectOptions;
import com.duanqu.qupai.project.ProjectConnection;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RecorderModule_ProvideClipManagerFactory implements Factory<ClipManager> {
  private final RecorderModule module;
  private final Provider<ProjectOptions> optionsProvider;
  private final Provider<ProjectConnection> connProvider;

  public RecorderModule_ProvideClipManagerFactory(RecorderModule module, Provider<ProjectOptions> optionsProvider, Provider<ProjectConnection> connProvider) {  
    // These checks run only when Java assertions are enabled; otherwise a null provider fails
    // later, in get().
    assert module != null;
    this.module = module;
    assert optionsProvider != null;
    this.optionsProvider = optionsProvider;
    assert connProvider != null;
    this.connProvider = connProvider;
  }

  @Override
  public ClipManager get() {  
    // The factory keeps no instance, so each call builds a new ClipManager. Any reuse has to come
    // from whatever wraps this factory.
    ClipManager provided = module.provideClipManager(optionsProvider.get(), connProvider.get());
    // Enforces that provideClipManager never returns null.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<ClipManager> create(RecorderModule module, Provider<ProjectOptions> optionsProvider, Provider<ProjectConnection> connProvider) {  
    return new RecorderModule_ProvideClipManagerFactory(module, optionsProvider, connProvider);
  }
}
