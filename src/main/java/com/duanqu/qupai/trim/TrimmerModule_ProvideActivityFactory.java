/*
 * Dagger factory that returns the activity held by TrimmerModule on every get, throwing
 * NullPointerException if the module gives null.
 */
package com.duanqu.qupai.trim;

import dagger.internal.Factory;

public final class TrimmerModule_ProvideActivityFactory implements Factory<VideoTrimActivity> {
  private final TrimmerModule module;

  public TrimmerModule_ProvideActivityFactory(TrimmerModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public VideoTrimActivity get() {  
    // Nothing is cached here: each call asks the module again, and the module always returns the
    // activity it was built with.
    VideoTrimActivity provided = module.provideActivity();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<VideoTrimActivity> create(TrimmerModule module) {  
    return new TrimmerModule_ProvideActivityFactory(module);
  }
}
