/*
 * Builds the RecorderPrefs by fetching SharedPreferences from its provider and passing them to
 * RecorderModule.provideRecorderPrefs. This happens on every get, and a null result becomes a
 * NullPointerException.
 */
package com.duanqu.qupai.recorder;

import android.content.SharedPreferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RecorderModule_ProvideRecorderPrefsFactory implements Factory<RecorderPrefs> {
  private final RecorderModule module;
  private final Provider<SharedPreferences> preferencesProvider;

  public RecorderModule_ProvideRecorderPrefsFactory(RecorderModule module, Provider<SharedPreferences> preferencesProvider) {  
    // Both checks run only when Java assertions are enabled. Otherwise a null argument fails
    // later, in get.
    assert module != null;
    this.module = module;
    assert preferencesProvider != null;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public RecorderPrefs get() {  
    // The preferences are fetched again on each call, so the provider decides whether they are
    // shared.
    RecorderPrefs provided = module.provideRecorderPrefs(preferencesProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<RecorderPrefs> create(RecorderModule module, Provider<SharedPreferences> preferencesProvider) {  
    return new RecorderModule_ProvideRecorderPrefsFactory(module, preferencesProvider);
  }
}
