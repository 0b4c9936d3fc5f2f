/*
 * Dagger factory that asks TrimmerModule for the SharedPreferences on each get and throws
 * NullPointerException rather than return null.
 */
package com.duanqu.qupai.trim;

import android.content.SharedPreferences;

import dagger.internal.Factory;

public final class TrimmerModule_GetSharedPreferencesFactory implements Factory<SharedPreferences> {
  private final TrimmerModule module;

  public TrimmerModule_GetSharedPreferencesFactory(TrimmerModule module) {  
    // The assert only runs with assertions enabled; otherwise a null module fails later, at get.
    assert module != null;
    this.module = module;
  }

  @Override
  public SharedPreferences get() {  
    SharedPreferences provided = module.getSharedPreferences();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<SharedPreferences> create(TrimmerModule module) {  
    return new TrimmerModule_GetSharedPreferencesFactory(module);
  }
}
