package com.duanqu.qupai.recorder;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory that builds a SelfTimerModel on each get() from the current RecorderSession and
 * RecorderPrefs providers, using RecorderModule.provideSelfTimer. It keeps no instance of its own.
 */
public final class RecorderModule_ProvideSelfTimerFactory implements Factory<SelfTimerModel> {
  private final RecorderModule module;
  private final Provider<RecorderSession> sessionProvider;
  private final Provider<RecorderPrefs> prefsProvider;

  public RecorderModule_ProvideSelfTimerFactory(RecorderModule module, Provider<RecorderSession> sessionProvider, Provider<RecorderPrefs> prefsProvider) {  
    assert module != null;
    this.module = module;
    assert sessionProvider != null;
    this.sessionProvider = sessionProvider;
    assert prefsProvider != null;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public SelfTimerModel get() {  
    // Java evaluates arguments left to right, so the session is resolved before the prefs;
    // resolving the session may itself build the clip manager and recorder.
    SelfTimerModel provided = module.provideSelfTimer(sessionProvider.get(), prefsProvider.get());
    // A null result from the module method becomes a NullPointerException right here, not later at
    // the point of use.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<SelfTimerModel> create(RecorderModule module, Provider<RecorderSession> sessionProvider, Provider<RecorderPrefs> prefsProvider) {  
    return new RecorderModule_ProvideSelfTimerFactory(module, sessionProvider, prefsProvider);
  }
}
