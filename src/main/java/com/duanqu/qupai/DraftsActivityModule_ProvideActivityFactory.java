/*
 * Hands the graph the activity held by DraftsActivityModule: each get asks the module again and
 * throws a NullPointerException instead of returning null.
 */
package com.duanqu.qupai;

import android.app.Activity;

import dagger.internal.Factory;

public final class DraftsActivityModule_ProvideActivityFactory implements Factory<Activity> {
  private final DraftsActivityModule module;

  public DraftsActivityModule_ProvideActivityFactory(DraftsActivityModule module) {  
    // Checked only when assertions are enabled; otherwise a null module fails at the first get.
    assert module != null;
    this.module = module;
  }

  @Override
  public Activity get() {  
    Activity provided = module.provideActivity();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Activity> create(DraftsActivityModule module) {  
    return new DraftsActivityModule_ProvideActivityFactory(module);
  }
}
