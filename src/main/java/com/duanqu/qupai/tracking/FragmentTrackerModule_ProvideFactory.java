/*
 * Dagger factory that, on every get(), resolves a VideoSessionClient and an Activity from their
 * providers and passes both to FragmentTrackerModule.provide.
 */
package com.duanqu.qupai.tracking;

import android.app.Activity;

import com.duanqu.qupai.engine.session.VideoSessionClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FragmentTrackerModule_ProvideFactory implements Factory<Tracker> {
  private final FragmentTrackerModule module;
  private final Provider<VideoSessionClient> clientProvider;
  private final Provider<Activity> activityProvider;

  public FragmentTrackerModule_ProvideFactory(FragmentTrackerModule module, Provider<VideoSessionClient> clientProvider, Provider<Activity> activityProvider) {  
    // These asserts run only when assertions are enabled; otherwise a null argument is stored and
    // fails later, in get().
    assert module != null;
    this.module = module;
    assert clientProvider != null;
    this.clientProvider = clientProvider;
    assert activityProvider != null;
    this.activityProvider = activityProvider;
  }

  @Override
  public Tracker get() {  
    Tracker provided = module.provide(clientProvider.get(), activityProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Tracker> create(FragmentTrackerModule module, Provider<VideoSessionClient> clientProvider, Provider<Activity> activityProvider) {  
    return new FragmentTrackerModule_ProvideFactory(module, clientProvider, activityProvider);
  }
}
