/*
 * Adapts DubbingModule.provideContext to Dagger's Factory interface, so that the module's Context
 * can be injected wherever it is needed.
 */
package com.duanqu.qupai.editor.dubbing;

import android.content.Context;

import dagger.internal.Factory;

public final class DubbingModule_ProvideContextFactory implements Factory<Context> {
  private final DubbingModule module;

  public DubbingModule_ProvideContextFactory(DubbingModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public Context get() {  
    // The module is asked again on every get(); a null result is turned into NullPointerException.
    Context provided = module.provideContext();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Context> create(DubbingModule module) {  
    return new DubbingModule_ProvideContextFactory(module);
  }
}
