/*
 * Adapts DubbingModule.provideSessionClient to Dagger's Factory interface, so that the module's
 * DubbingSessionClient can be injected wherever it is needed.
 */
package com.duanqu.qupai.editor.dubbing;

import dagger.internal.Factory;

public final class DubbingModule_ProvideSessionClientFactory implements Factory<DubbingSessionClient> {
  private final DubbingModule module;

  public DubbingModule_ProvideSessionClientFactory(DubbingModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public DubbingSessionClient get() {  
    // The module is asked again on every get(); a null result is turned into NullPointerException.
    DubbingSessionClient provided = module.provideSessionClient();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<DubbingSessionClient> create(DubbingModule module) {  
    return new DubbingModule_ProvideSessionClientFactory(module);
  }
}
