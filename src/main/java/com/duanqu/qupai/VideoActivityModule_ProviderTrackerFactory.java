/*
 * Provides a Tracker by calling VideoActivityModule.providerTracker with a factory taken from its
 * own provider. It keeps nothing between calls and rejects a null result.
 */
package com.duanqu.qupai;

import com.duanqu.qupai.tracking.ActivityTrackerFactory;
import com.duanqu.qupai.tracking.Tracker;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VideoActivityModule_ProviderTrackerFactory implements Factory<Tracker> {
  private final VideoActivityModule module;
  private final Provider<ActivityTrackerFactory> factoryProvider;

  public VideoActivityModule_ProviderTrackerFactory(
      VideoActivityModule module, Provider<ActivityTrackerFactory> factoryProvider) {
    assert module != null;
    this.module = module;
    assert factoryProvider != null;
    this.factoryProvider = factoryProvider;
  }

  @Override
  public Tracker get() {
    // Each get() asks for a factory and makes a new tracker, so any reuse across calls must come
    // from whatever wraps this provider.
    Tracker provided = module.providerTracker(factoryProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Tracker> create(
      VideoActivityModule module, Provider<ActivityTrackerFactory> factoryProvider) {
    return new VideoActivityModule_ProviderTrackerFactory(module, factoryProvider);
  }
}
