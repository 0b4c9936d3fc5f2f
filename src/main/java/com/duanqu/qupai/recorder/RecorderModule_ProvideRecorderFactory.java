/*
 * Supplies the Recorder9 by calling RecorderModule.provideRecorder on every get, with no caching
 * here. A null result is turned into a NullPointerException.
 */
package com.duanqu.qupai.recorder;

import com.duanqu.qupai.media.Recorder9;

import dagger.internal.Factory;

public final class RecorderModule_ProvideRecorderFactory implements Factory<Recorder9> {
  private final RecorderModule module;

  public RecorderModule_ProvideRecorderFactory(RecorderModule module) {  
    // This check runs only when Java assertions are enabled.
    assert module != null;
    this.module = module;
  }

  @Override
  public Recorder9 get() {  
    Recorder9 provided = module.provideRecorder();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Recorder9> create(RecorderModule module) {  
    return new RecorderModule_ProvideRecorderFactory(module);
  }
}
