/*
 * Adapts DubbingModule.provideActivity to Dagger's Factory interface, so that the module's
 * Activity can be injected wherever it is needed.
 */
package com.duanqu.qupai.editor.dubbing;

import android.app.Activity;

import dagger.internal.Factory;

public final class DubbingModule_ProvideActivityFactory implements Factory<Activity> {
  private final DubbingModule module;

  public DubbingModule_ProvideActivityFactory(DubbingModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public Activity get() {  
    // The module is asked again on every get(); a null result is turned into NullPointerException.
    Activity provided = module.provideActivity();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Activity> create(DubbingModule module) {  
    return new DubbingModule_ProvideActivityFactory(module);
  }
}
